package com.torvibex.orbit.core.geom;

import com.torvibex.orbit.core.coordinate.CoordinateUtils;

import java.util.Comparator;

/**
 * Compare two pixel point to another point (in pixel coordinates) and keep the nearest. (to the given pixel point)
 */
public final class DistanceComparatorPixelPoint implements Comparator<PixelPoint> {
    /**
     * Reference coordinate
     */
    private PixelPoint origin;

    /**
     * Compare pixel points by distance from the given value.
     */
    public DistanceComparatorPixelPoint(PixelPoint origin) {
        this.origin = origin;
    }

    @Override
    public final int compare(PixelPoint p1, PixelPoint p2) {
        // Distance is measured in 2D between the points' coordinates. Mapping the sign to -1/0/1
        // keeps sub-unit differences from collapsing to 0, and a NaN diff compares as equal.
        double diff = CoordinateUtils.distance2D(p1.getCoordinate(), origin.getCoordinate()) - CoordinateUtils.distance2D(p2.getCoordinate(), origin.getCoordinate());
        if (diff > 0) {
            return 1;
        }
        if (diff < 0) {
            return -1;
        }
        return 0;
    }
}
