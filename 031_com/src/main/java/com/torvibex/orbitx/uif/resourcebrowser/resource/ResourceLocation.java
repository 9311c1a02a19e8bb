package com.torvibex.orbitx.uif.resourcebrowser.resource;

import com.torvibex.orbit.core.dataset.DataSetLocation;

/**
 * Where resources are found: a type ("LOCAL" for files and folders, "OTHER", or a server type
 * such as "EOS" or "WMS"), a location (a folder path or a server address) and a name shown to
 * the user.
 */
public final class ResourceLocation {

    private final String type;
    private final String location;
    private final String name;

    /**
     * @param type the type of the location
     * @param location the folder path or server address
     * @param name the name shown
     */
    public ResourceLocation(String type, String location, String name) {
        this.type = type;
        this.location = location;
        this.name = name;
    }

    /**
     * The location of a data set server (null for the local files).
     *
     * @param location the data set location
     */
    public ResourceLocation(DataSetLocation location) {
        this((location == null || location.isLocal()) ? "LOCAL" : location.getType(),
                (location == null) ? "" : location.getLocation(), (location == null) ? "" : location.toString());
    }

    /** @return the type of the location */
    public String getType() {
        return type;
    }

    /** @return the folder path or server address */
    public String getLocation() {
        return location;
    }

    /** @return the name shown */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ResourceLocation)) {
            return false;
        }
        ResourceLocation that = (ResourceLocation) other;
        return same(type, that.type) && same(location, that.location);
    }

    @Override
    public int hashCode() {
        return ((type == null) ? 0 : type.hashCode()) * 31 + ((location == null) ? 0 : location.hashCode());
    }

    /* Null-safe equality. */
    private static boolean same(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return (name != null && name.length() > 0) ? name : location;
    }
}
