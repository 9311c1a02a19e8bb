package com.torvibex.orbit.core.geom;

import java.util.Comparator;

/**
 * Orders points by their distance to a reference point, nearest first.
 */
public final class DistanceComparator3D implements Comparator<OPoint3D> {
    private final OPoint3D origin;

    /** Creates the comparator. */
    public DistanceComparator3D(OPoint3D origin) {
        this.origin = origin;
    }

    @Override
    public int compare(OPoint3D p1, OPoint3D p2) {
        return Double.compare(p1.getSquaredDistance(origin), p2.getSquaredDistance(origin));
    }
}
