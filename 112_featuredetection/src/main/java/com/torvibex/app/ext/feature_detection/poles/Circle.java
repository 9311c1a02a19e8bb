package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

import java.util.ArrayList;
import java.util.List;

/**
 * A circle fitted in plan to the points of a horizontal slice of a pole candidate, with the
 * points it was fitted to.
 */
public class Circle {

    private final List<Coord3dDouble> coordinates;
    private final double centerX;
    private final double centerY;
    private final double diameter;
    /* Square root of the ratio of the smaller to the larger spread of the points in plan. */
    private final double roundness;

    private Circle(List<Coord3dDouble> coordinates, double centerX, double centerY, double diameter, double roundness) {
        this.coordinates = coordinates;
        this.centerX = centerX;
        this.centerY = centerY;
        this.diameter = diameter;
        this.roundness = roundness;
    }

    /**
     * Fits a circle in plan to points (algebraic least squares); points on a line, which no circle
     * fits, get the circle over their largest extent.
     * @param coordinates the points of a slice
     * @return the circle, or null for no points
     */
    public static Circle fitCircle(List<Coord3dDouble> coordinates) {
        if (coordinates == null || coordinates.isEmpty())
            return null;
        int n = coordinates.size();
        double mx = 0, my = 0;
        for (Coord3dDouble c : coordinates) {
            mx += c.getX();
            my += c.getY();
        }
        mx /= n;
        my /= n;
        /* Sums of the centred coordinates. */
        double suu = 0, svv = 0, suv = 0, suuu = 0, svvv = 0, suvv = 0, svuu = 0;
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY, minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (Coord3dDouble c : coordinates) {
            double u = c.getX() - mx, v = c.getY() - my;
            suu += u * u;
            svv += v * v;
            suv += u * v;
            suuu += u * u * u;
            svvv += v * v * v;
            suvv += u * v * v;
            svuu += v * u * u;
            minX = Math.min(minX, c.getX());
            maxX = Math.max(maxX, c.getX());
            minY = Math.min(minY, c.getY());
            maxY = Math.max(maxY, c.getY());
        }
        /* Spread in plan: the eigenvalues of the covariance. */
        double tr = (suu + svv) / n, det = (suu * svv - suv * suv) / (n * (double) n);
        double disc = Math.sqrt(Math.max(0, tr * tr / 4 - det));
        double large = tr / 2 + disc, small = Math.max(0, tr / 2 - disc);
        double roundness = large <= 0 ? 1.0 : Math.sqrt(small / large);

        double d = suu * svv - suv * suv;
        double extent = Math.hypot(maxX - minX, maxY - minY);
        if (n < 3 || Math.abs(d) < 1e-12 * Math.max(1e-12, suu * svv)) {
            return new Circle(new ArrayList<Coord3dDouble>(coordinates), mx, my, extent, roundness);
        }
        double b1 = 0.5 * (suuu + suvv), b2 = 0.5 * (svvv + svuu);
        double uc = (b1 * svv - b2 * suv) / d;
        double vc = (b2 * suu - b1 * suv) / d;
        double radius = Math.sqrt(uc * uc + vc * vc + (suu + svv) / n);
        /* A circle far larger than the points is no fit of them (an almost straight arc). */
        double diameter = 2 * radius;
        if (!(diameter > 0) || diameter > 10 * Math.max(extent, 1e-9))
            return new Circle(new ArrayList<Coord3dDouble>(coordinates), mx, my, extent, roundness);
        return new Circle(new ArrayList<Coord3dDouble>(coordinates), mx + uc, my + vc, diameter, roundness);
    }

    /** @return the points the circle was fitted to */
    public List<Coord3dDouble> getCoordinates() {
        return coordinates;
    }

    /** @return the diameter */
    public double getDiameter() {
        return diameter;
    }

    /** @return the centre in plan, at the mean height of the points */
    public Coord3dDouble getCenter() {
        double z = 0;
        for (Coord3dDouble c : coordinates)
            z += c.getZ();
        return new Coord3dDouble(centerX, centerY, z / coordinates.size());
    }

    /**
     * Whether the points spread round enough to be the section of a pole rather than of a wall or
     * a sign: the smaller spread is at least the ratio of the larger one (a half circle seen from
     * one side gives 0.44, points on a line 0).
     * @param minRatio the smallest ratio
     * @return true for a round slice
     */
    public boolean checkCircle(double minRatio) {
        return roundness >= minRatio;
    }
}
