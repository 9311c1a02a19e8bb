package com.torvibex.orbit.core.geom;

import java.util.List;

/**
 * Fits lines to 3D points by least squares (the main principal axis).
 */
public final class LineFinder {
    private LineFinder() {
    }

    /**
     * Gets the line along the axis of largest spread, from the projection of the first extreme
     * point to that of the last; null for fewer than two distinct points.
     */
    public static OLine3D getLine(List<OPoint3D> points) {
        if (points.size() < 2) return null;
        double[] c = new double[3];
        double[][] axes = PlaneFinder.principalAxes(points, c);
        if (axes == null) return null;
        OPoint3D center = new OPoint3D(c[0], c[1], c[2], false);
        OPoint3D u = new OPoint3D(axes[0][0], axes[0][1], axes[0][2], false);
        double tmin = Double.POSITIVE_INFINITY, tmax = Double.NEGATIVE_INFINITY;
        for (OPoint3D p : points) {
            double t = p.subtract(center).dotProduct(u);
            tmin = Math.min(tmin, t);
            tmax = Math.max(tmax, t);
        }
        return new OLine3D(center.addScaled(u, tmin), center.addScaled(u, tmax), false);
    }
}
