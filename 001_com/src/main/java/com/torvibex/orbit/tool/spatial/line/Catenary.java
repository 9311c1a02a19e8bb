package com.torvibex.orbit.tool.spatial.line;

import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;

/**
 * Fits hanging cables (catenaries) through points.
 */
public final class Catenary {
    private Catenary() {
    }

    /**
     * Fits the catenary between two ends that passes through a third point, taken in the vertical
     * plane of the ends; null when the ends coincide in X and Y or no sagging curve fits.
     */
    public static CatenaryCurve getCatenary3P(OPoint3D start, OPoint3D end, OPoint3D through) {
        double dx = end.getX() - start.getX(), dy = end.getY() - start.getY();
        double span = Math.hypot(dx, dy);
        if (span == 0) return null;
        double ux = dx / span, uy = dy / span;
        double u1 = span, z0 = start.getZ(), z1 = end.getZ();
        double u2 = (through.getX() - start.getX()) * ux + (through.getY() - start.getY()) * uy;
        double z2 = through.getZ();
        if (u2 <= 0 || u2 >= u1) return null;
        // For a given a, m follows from both ends; a is then found by bisection on the third point.
        double lo = Math.log(span / 600.0), hi = Math.log(1.0e7 * span);
        double glo = residual(Math.exp(lo), u1, z0, z1, u2, z2), ghi = residual(Math.exp(hi), u1, z0, z1, u2, z2);
        if (Double.isNaN(glo) || Double.isNaN(ghi) || Math.signum(glo) == Math.signum(ghi)) return null;
        for (int i = 0; i < 200; i++) {
            double mid = 0.5 * (lo + hi);
            double g = residual(Math.exp(mid), u1, z0, z1, u2, z2);
            if (Double.isNaN(g)) return null;
            if (Math.signum(g) == Math.signum(glo)) {
                lo = mid;
                glo = g;
            } else {
                hi = mid;
            }
        }
        double a = Math.exp(0.5 * (lo + hi));
        double m = center(a, u1, z0, z1);
        double c = z0 - a * Math.cosh((0 - m) / a);
        return new CatenaryCurve(start, ux, uy, span, a, m, c);
    }

    /**
     * Fits the catenary between two ends that passes through the point where a ray meets their
     * vertical plane; null when the ray runs parallel to that plane or no curve fits.
     */
    public static CatenaryCurve getCatenary3PAndRay(OPoint3D start, OPoint3D end, OLine3D ray) {
        if (start.getDistance2D(end) == 0) return null;
        OPlane3D plane = OPlane3D.createVertical(start, end);
        OPoint3D through = plane.getLineIntersection(ray);
        if (through == null) return null;
        return getCatenary3P(start, end, through);
    }

    private static double center(double a, double u1, double z0, double z1) {
        return 0.5 * u1 - a * asinh((z1 - z0) / (2 * a * Math.sinh(u1 / (2 * a))));
    }

    private static double residual(double a, double u1, double z0, double z1, double u2, double z2) {
        double m = center(a, u1, z0, z1);
        return a * (Math.cosh((u2 - m) / a) - Math.cosh((0 - m) / a)) - (z2 - z0);
    }

    private static double asinh(double x) {
        return Math.log(x + Math.sqrt(x * x + 1));
    }
}
