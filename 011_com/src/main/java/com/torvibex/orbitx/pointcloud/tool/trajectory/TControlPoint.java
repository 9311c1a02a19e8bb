package com.torvibex.orbitx.pointcloud.tool.trajectory;

import com.torvibex.orbit.core.geom.OPoint3D;

/**
 * A ground control point of a trajectory adjustment: the measured (true) position of a point and
 * its position in the point cloud, both in the trajectory CRS. Their difference is the offset the
 * adjustment applies at the time of the point.
 */
public final class TControlPoint {

    private final String crs;
    private final OPoint3D measured;
    private final OPoint3D position;

    /** Creates a control point from its measured position and its point cloud position. */
    public TControlPoint(String crs, OPoint3D measured, OPoint3D position) {
        this.crs = crs;
        this.measured = measured;
        this.position = position;
    }

    /** The offset from the point cloud position to the measured position. */
    OPoint3D getOffset() {
        return new OPoint3D(measured.getX() - position.getX(), measured.getY() - position.getY(),
                            measured.getZ() - position.getZ(), false);
    }

    @Override
    public String toString() {
        return "TControlPoint (" + crs + ") measured " + measured + " position " + position;
    }
}
