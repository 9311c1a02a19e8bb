package com.torvibex.app.ext.feature_detection.cables;

import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.List;

/**
 * One piece of a cable as it was followed: the points along its axis, one a stretch, in order
 * from one end to the other, and the number of cable points found around them.
 */
public class PPCable {

    /** The axis points, in the detector CRS, in order. */
    private final List<CloudPoint> points;

    /** The cable points the axis was built from. */
    private final int cablePointsCount;

    /**
     * @param points the axis points in order
     * @param cablePointsCount the cable points the axis was built from
     */
    public PPCable(List<CloudPoint> points, int cablePointsCount) {
        this.points = points;
        this.cablePointsCount = cablePointsCount;
    }

    /** @return the axis points in order, not a copy */
    public List<CloudPoint> getPoints() {
        return points;
    }

    /** @return the first and the last axis point */
    public CloudPoint[] getCableEnds() {
        return new CloudPoint[] {points.get(0), points.get(points.size() - 1)};
    }

    /** @return the cable points the axis was built from */
    public int getCablePointsCount() {
        return cablePointsCount;
    }

    /** @return the length of the axis in 3D (m) */
    public double getLength() {
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            length += CoordinateUtils.distance3D(points.get(i - 1).getCoordinate(), points.get(i).getCoordinate());
        }
        return length;
    }
}
