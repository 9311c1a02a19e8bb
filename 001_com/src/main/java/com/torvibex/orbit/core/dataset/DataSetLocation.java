package com.torvibex.orbit.core.dataset;

import com.torvibex.tool.Strings;

/**
 * Where a group of datasets is: a type ("LOCAL" for a folder, "EOS", "WFS", "PhotoSet"...), the
 * location itself (a path or an address) and a user name to show.
 */
public final class DataSetLocation {
    /** Type of a location on this machine. */
    private static final String LOCAL = "LOCAL";

    private final String type;
    private final String location;
    private String userName;

    /**
     * @param type the location type
     * @param location the path or address
     * @param userName the name to show, or null
     */
    public DataSetLocation(String type, String location, String userName) {
        this.type = type;
        this.location = location;
        this.userName = userName;
    }

    /** @return the location type */
    public String getType() {
        return type;
    }

    /** @return the path or address */
    public String getLocation() {
        return location;
    }

    /** @return the name to show; the location when none was set */
    public String getUserName() {
        return userName == null ? location : userName;
    }

    /** @param userName the name to show, or null */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** @return true for a location on this machine */
    public boolean isLocal() {
        return Strings.equalsIgnoreCase(type, LOCAL);
    }

    /** @return true when both have the same type and location, ignoring case */
    public boolean same(DataSetLocation other) {
        return other != null && Strings.equalsIgnoreCase(type, other.type) && Strings.equalsIgnoreCase(location, other.location);
    }

    @Override
    public String toString() {
        return "[DataSetLocation:type=" + type + ",location='" + location + "']";
    }
}
