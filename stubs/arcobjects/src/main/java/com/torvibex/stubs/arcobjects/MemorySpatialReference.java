/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.torvibex.stubs.arcobjects;

import com.esri.arcgis.geometry.ISpatialReference;

/**
 * A reference to the spatial reference of an in-memory feature class, known by its name only.
 */
public final class MemorySpatialReference extends Releasable implements ISpatialReference {
    private final String name;

    /**
     * Creates a spatial reference.
     *
     * @param name its name, e.g. "Unknown"
     */
    public MemorySpatialReference(String name) {
        this.name = name;
    }

    /**
     * Returns the name.
     *
     * @return the name
     */
    public String getName() {
        checkLive();
        return name;
    }

    @Override
    public String toString() {
        return "SpatialReference[" + name + "]";
    }
}
