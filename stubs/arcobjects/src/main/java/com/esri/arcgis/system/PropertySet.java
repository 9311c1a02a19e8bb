/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.system;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named properties handed to a workspace factory, such as a database connection.
 */
public class PropertySet {
    private final Map<String, Object> properties = new LinkedHashMap<>();

    /**
     * Creates an empty set.
     */
    public PropertySet() {
    }

    /**
     * Sets a property, replacing one of the same name (case ignored).
     *
     * @param name the name
     * @param value the value
     */
    public void setProperty(String name, Object value) {
        properties.put(name.toUpperCase(), value);
    }

    /**
     * Returns the properties by upper-case name. Used by the stand-in's factories.
     *
     * @return a copy of the properties
     */
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(properties);
    }
}
