package com.torvibex.orbitx.uif.resourcebrowser.resource;

import com.torvibex.orbit.system.dataset.driver.ExtendedResourceName;
import com.torvibex.tool.io.FileSystem;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * A resource of the resource browser: something that opens as a data set. It is identified by
 * its data set name (a file path, a server address...); the name, format, size and date shown
 * in the browser table are filled from the file system for local files.
 */
public final class Resource {

    /** Format and description of a resource not yet examined. */
    private static final String UNKNOWN = "unknow";

    private String name;
    private String format;
    private final String description;
    private final String dataSetName;
    private final ResourceLocation location;
    private long size = -1;
    private long lastModified;

    /**
     * @param name the name shown
     * @param format the format (or "unknow")
     * @param description the description (or "unknow")
     * @param dataSetName the name the data set is opened with
     * @param location where the resource was found
     */
    public Resource(String name, String format, String description, String dataSetName, ResourceLocation location) {
        this.name = name;
        this.format = format;
        this.description = description;
        this.dataSetName = dataSetName;
        this.location = location;
    }

    /**
     * A resource named by its data set name (a file: named by its file name, found in its folder).
     *
     * @param dataSetName the name the data set is opened with
     */
    public Resource(String dataSetName) {
        this(new File(dataSetName).getName(), UNKNOWN, UNKNOWN, dataSetName,
                new ResourceLocation("LOCAL", parentOf(dataSetName), "Manual"));
    }

    /* The folder of a path, or "" without one. */
    private static String parentOf(String path) {
        String parent = new File(path).getParent();
        return (parent == null) ? "" : parent;
    }

    /** @return the name shown */
    public String getName() {
        return name;
    }

    /** @return the format */
    public String getFormat() {
        return format;
    }

    /** @return the description */
    public String getDescription() {
        return description;
    }

    /** @return the name the data set is opened with */
    public String getDataSetName() {
        return dataSetName;
    }

    /** @return where the resource was found */
    public ResourceLocation getLocation() {
        return location;
    }

    /** @return the size in bytes, -1 when unknown */
    public long getSize() {
        return size;
    }

    /** @return the date of the last change (milliseconds), 0 when unknown */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Fills the size, date and (when unknown) the format of a local file resource.
     *
     * @param resource the resource
     */
    public static void updateFilesystemProperties(Resource resource) {
        String path = new ExtendedResourceName(resource.getDataSetName()).getResourceName();
        if (path == null || path.indexOf("://") >= 0 || !FileSystem.fileExists(path)) {
            return;
        }
        resource.size = FileSystem.getFileLength(path);
        resource.lastModified = FileSystem.getFileLastModified(path);
        if (resource.name == null || resource.name.length() == 0) {
            resource.name = new File(path).getName();
        }
        if (resource.format == null || resource.format.length() == 0 || resource.format.equals(UNKNOWN)) {
            String fileName = new File(path).getName();
            int dot = fileName.lastIndexOf('.');
            resource.format = (dot > 0) ? fileName.substring(dot + 1).toUpperCase() : "";
        }
    }

    /**
     * @param lastModified a date (milliseconds), 0 or less when unknown
     * @return the date as text, or null when unknown
     */
    public static String describeLastModified(long lastModified) {
        if (lastModified <= 0) {
            return null;
        }
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(lastModified));
    }

    /** Resources are the same when they open the same data set. */
    @Override
    public boolean equals(Object other) {
        return other instanceof Resource && dataSetName != null && dataSetName.equals(((Resource) other).dataSetName);
    }

    @Override
    public int hashCode() {
        return (dataSetName == null) ? 0 : dataSetName.hashCode();
    }

    @Override
    public String toString() {
        return dataSetName;
    }
}
