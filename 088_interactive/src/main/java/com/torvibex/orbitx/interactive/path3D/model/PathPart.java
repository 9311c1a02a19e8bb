package com.torvibex.orbitx.interactive.path3D.model;

import com.torvibex.orbit.core.object.SpatialInformationObject;

/**
 * A selected part of a path: an object of the path dataset with the CRS of that dataset.
 */
public final class PathPart {

    private final SpatialInformationObject spatialInformationObject;
    private final String crs;

    /**
     * @param spatialInformationObject the object of the path dataset
     * @param crs CRS of the object
     */
    public PathPart(SpatialInformationObject spatialInformationObject, String crs) {
        this.spatialInformationObject = spatialInformationObject;
        this.crs = crs;
    }

    /** Get the object. */
    public SpatialInformationObject getSpatialInformationObject() {
        return spatialInformationObject;
    }

    /** Get the CRS of the object. */
    public String getCRS() {
        return crs;
    }
}
