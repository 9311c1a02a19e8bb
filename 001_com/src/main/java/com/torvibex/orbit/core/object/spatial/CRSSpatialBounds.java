package com.torvibex.orbit.core.object.spatial;

import com.torvibex.orbit.core.coordinate.Coordinate;

/**
 * Spatial bounds together with the code of their coordinate reference system.
 */
public final class CRSSpatialBounds {
    private final String crs;
    private final SpatialBounds bounds;

    /**
     * @param crs the coordinate reference system code
     * @param bounds the bounds, kept (not copied)
     */
    public CRSSpatialBounds(String crs, SpatialBounds bounds) {
        if (bounds == null)
            throw new IllegalArgumentException("CRSSpatialBounds : The bounds are null");
        this.crs = crs;
        this.bounds = bounds;
    }

    /** @return the coordinate reference system code */
    public String getCRS() {
        return crs;
    }

    /** @return the bounds */
    public SpatialBounds getBounds() {
        return bounds;
    }

    /** @return the center of the bounds */
    public Coordinate getCenterCoordinate() {
        return bounds.getCenter3D();
    }

    /** @return a copy with copied bounds */
    public CRSSpatialBounds copy() {
        return new CRSSpatialBounds(crs, bounds.copy());
    }

    /**
     * @param targetCRS the target coordinate reference system code
     * @return the bounds transformed to another coordinate reference system
     */
    public CRSSpatialBounds transformTo(String targetCRS) {
        return new CRSSpatialBounds(targetCRS, bounds.transformToCRS(crs, targetCRS));
    }

    @Override
    public String toString() {
        return "[CRSSpatialBounds:crs=" + crs + "," + bounds + "]";
    }
}
