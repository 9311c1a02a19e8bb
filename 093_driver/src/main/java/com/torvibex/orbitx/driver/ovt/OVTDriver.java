/*
 * Links OVT files to the dataset engine. openResource only records the file name. readResource
 * opens one OVTDataSet on first use and returns that same cached instance until closeResource or
 * resetResource drops it, so the next read reopens the file. The lock guards that cached dataset
 * across reads and closes. Writing first drops the cached dataset, then writes through a fresh
 * OVTDataSet. The driver info advertises one format, with read and write qualities taken from
 * settings.
 */
package com.torvibex.orbitx.driver.ovt;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.system.dataset.driver.FormatProperties;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Versions;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;

import java.util.Properties;

/**
 * Resource driver of OVT (tiled vector) files: reads them through {@link OVTDataSet}, which reads
 * the blocks it is asked for, and writes datasets with its content writer.
 */
public final class OVTDriver implements ResourceDriver {

    private DataSet context;
    /**
     * Only the cached dataSet is accessed under this lock.
     */
    private final Object lock = new Object();
    private String resourceName;
    /* Dataset read, null until the first read and after a close or reset. */
    private OVTDataSet dataSet;

    @Override
    public DataSet getContext() {
        return context;
    }

    @Override
    public void setContext(DataSet context) {
        this.context = context;
    }

    @Override
    public ResourceDriverInfo getDriverInfo() throws Exception {
        Properties properties = FormatProperties.createDefaultProperties();
        for (String name : new String[] {"ALLOWS_MULTIPLE_MODELS", "ALLOWS_NO_MODELS", "ALLOWS_EMPTY_MODELS", "PRESERVES_MODEL_IDENTIFIERS",
                "PRESERVES_MODEL_NAMES", "STORES_POINT_SPATIAL_OBJECTS", "STORES_PATH_SPATIAL_OBJECTS", "DISTINCT_LINE_OR_AREA_GEOMETRY",
                "STORES_Z_COORDINATE", "ALLOWS_MULTIPLE_ATTRIBUTE_TABLES", "PRESERVES_ATTRIBUTE_TABLE_IDENTIFIERS",
                "PRESERVES_ATTRIBUTE_TABLE_NAMES", "PRESERVES_ATTRIBUTE_TYPES", "PRESERVES_OBJECT_IDENTIFIERS"})
            FormatProperties.setBoolean(properties, name, true);
        // 1.0f is the fallback passed for each quality, so the settings only need to be present to
        // change it.
        float readQuality = Numbers.getFloat(Settings.get("driver.ovt.read.quality"), 1.0f);
        float writeQuality = Numbers.getFloat(Settings.get("driver.ovt.write.quality"), 1.0f);
        ResourceFormat format = new ResourceFormat("OVT", "Orbit Vector Tiles", "1", "*.ovt", readQuality, writeQuality, true, false,
                properties);
        return new ResourceDriverInfo(OVTDriver.class.getName(), "OVT Driver", "Orbit", Versions.CURRENT_VERSION,
                new ResourceFormat[] {format});
    }

    @Override
    public void openResource(ResourcePool pool, String name, Properties properties) throws Exception {
        // Only plain names can be opened. A pool-backed open fails before resourceName is changed.
        if (pool != null)
            throw new RuntimeException("OVTDriver : Cannot open resource '" + name + "' from a resource pool");
        this.resourceName = name;
    }

    @Override
    public void closeResource() throws Exception {
        synchronized (lock) {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (Exception e) {
                    // A failing close is only reported, so closeResource does not throw and still
                    // clears the cache below.
                    Message.printError("OVTDriver", e, "Error while closing dataset");
                }
            }
            dataSet = null;
        }
    }

    @Override
    public void resetResource() throws Exception {
        closeResource();
    }

    @Override
    public boolean hasDynamicReading() {
        return true;
    }

    @Override
    public boolean canReadResource() throws Exception {
        return true;
    }

    /** The file is opened once and read by block on demand, until the resource is closed. */
    @Override
    public DataSet readResource(boolean background) throws Exception {
        synchronized (lock) {
            if (dataSet == null) {
                // Only local names get this existence check. Other names are handed to OVTDataSet
                // as they are.
                if (FileSystem.isLocalFile(resourceName) && !FileSystem.fileExists(resourceName))
                    throw new java.io.FileNotFoundException(resourceName);
                dataSet = new OVTDataSet(resourceName).openDataSet();
            }
            return dataSet;
        }
    }

    @Override
    public boolean canWriteResource() throws Exception {
        return true;
    }

    /** Any dataset can be written, so checking finds no problem. */
    @Override
    public void writeResource(DataSet source, boolean checkOnly, StatusList statuses) throws Exception {
        // Check mode returns without adding to statuses, so checking always reports success.
        if (checkOnly)
            return;
        // Dropping the cached read dataset before the file is rewritten means a later readResource
        // opens the new content, not the stale instance.
        resetResource();
        new OVTDataSet(resourceName).setContent(source, false, statuses);
    }
}
