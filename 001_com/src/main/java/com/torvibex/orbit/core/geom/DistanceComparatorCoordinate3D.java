package com.torvibex.orbit.core.geom;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;

import java.util.Comparator;

/**
 * Compare Coordinate by distance from the given value.
 */
public final class DistanceComparatorCoordinate3D implements Comparator<Coordinate> {
    /**
     * Reference coordinate
     */
    private Coordinate origin;

    /**
     * Compare Coordinate by distance from the given value.
     */
    public DistanceComparatorCoordinate3D(Coordinate origin) {
        this.origin = origin;
    }

    @Override
    public final int compare(Coordinate c1, Coordinate c2) {
        // Mapping the sign to -1/0/1 instead of casting diff to int keeps distances closer than 1
        // apart from comparing as equal. A NaN diff fails both tests and compares as equal.
        double diff = CoordinateUtils.distance3D(c1, origin) - CoordinateUtils.distance3D(c2, origin);
        if (diff > 0) {
            return 1;
        }
        if (diff < 0) {
            return -1;
        }
        return 0;
    }
}
