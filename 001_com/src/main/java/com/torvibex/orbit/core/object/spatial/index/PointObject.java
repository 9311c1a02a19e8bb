package com.torvibex.orbit.core.object.spatial.index;

import com.torvibex.orbit.core.geom.OPoint3D;

/**
 * An entry of a {@link PointSpatialIndex}: a point and the index of what it stands for.
 */
public final class PointObject {
    private final int index;
    private final OPoint3D point;

    /**
     * @param index the index of what the point stands for
     * @param point the point
     */
    public PointObject(int index, OPoint3D point) {
        this.index = index;
        this.point = point;
    }

    /** @return the index of what the point stands for */
    public int getIndex() {
        return index;
    }

    /** @return the point */
    public OPoint3D getPoint() {
        return point;
    }
}
