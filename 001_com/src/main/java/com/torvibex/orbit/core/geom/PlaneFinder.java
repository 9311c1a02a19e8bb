package com.torvibex.orbit.core.geom;

import java.util.List;

/**
 * Fits planes to points by least squares (principal axes of the point covariance).
 */
public final class PlaneFinder {
    private PlaneFinder() {
    }

    /**
     * Gets the plane through the centroid whose normal is the axis of least spread, or null for
     * fewer than three points or points on a line.
     */
    public static OPlane3D getPlane(List<OPoint3D> points) {
        if (points.size() < 3) return null;
        double[] c = new double[3];
        double[][] axes = principalAxes(points, c);
        if (axes == null) return null;
        OPoint3D center = new OPoint3D(c[0], c[1], c[2], false);
        OPoint3D u = new OPoint3D(axes[0][0], axes[0][1], axes[0][2], false);
        OPoint3D v = new OPoint3D(axes[1][0], axes[1][1], axes[1][2], false);
        return OPlane3D.check(center, center.add(u), center.add(v));
    }

    /**
     * Gets the vertical plane that best fits the points seen from above, or null for fewer than
     * two points or points that coincide in X and Y.
     */
    public static OPlane3D getOrthogonalPlane(List<? extends HasXYZ> points) {
        if (points.size() < 2) return null;
        double mx = 0, my = 0, mz = 0;
        for (HasXYZ p : points) {
            mx += p.getX();
            my += p.getY();
            mz += p.getZ();
        }
        int n = points.size();
        mx /= n;
        my /= n;
        mz /= n;
        double sxx = 0, syy = 0, sxy = 0;
        for (HasXYZ p : points) {
            double dx = p.getX() - mx, dy = p.getY() - my;
            sxx += dx * dx;
            syy += dy * dy;
            sxy += dx * dy;
        }
        if (sxx == 0 && syy == 0) return null;
        double angle = 0.5 * Math.atan2(2 * sxy, sxx - syy);
        OPoint3D center = new OPoint3D(mx, my, mz, false);
        return OPlane3D.check(center, center.add(new OPoint3D(Math.cos(angle), Math.sin(angle), 0, false)), center.add(OPoint3D.UNIT_Z));
    }

    /**
     * Computes the centroid into c and returns the unit principal axes, from the largest spread to
     * the smallest, or null when the points all coincide.
     */
    static double[][] principalAxes(List<OPoint3D> points, double[] c) {
        int n = points.size();
        for (OPoint3D p : points) {
            c[0] += p.getX();
            c[1] += p.getY();
            c[2] += p.getZ();
        }
        c[0] /= n;
        c[1] /= n;
        c[2] /= n;
        double[][] a = new double[3][3];
        for (OPoint3D p : points) {
            double[] d = {p.getX() - c[0], p.getY() - c[1], p.getZ() - c[2]};
            for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) a[i][j] += d[i] * d[j];
        }
        if (a[0][0] + a[1][1] + a[2][2] == 0) return null;
        // Jacobi rotations diagonalize the symmetric covariance; v collects the eigenvectors.
        double[][] v = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        for (int sweep = 0; sweep < 50; sweep++) {
            double off = a[0][1] * a[0][1] + a[0][2] * a[0][2] + a[1][2] * a[1][2];
            if (off < 1.0e-30) break;
            for (int p = 0; p < 2; p++) {
                for (int q = p + 1; q < 3; q++) {
                    if (a[p][q] == 0) continue;
                    double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    if (theta == 0) t = 1;
                    double cs = 1 / Math.sqrt(t * t + 1), sn = t * cs;
                    for (int k = 0; k < 3; k++) {
                        double akp = a[k][p], akq = a[k][q];
                        a[k][p] = cs * akp - sn * akq;
                        a[k][q] = sn * akp + cs * akq;
                    }
                    for (int k = 0; k < 3; k++) {
                        double apk = a[p][k], aqk = a[q][k];
                        a[p][k] = cs * apk - sn * aqk;
                        a[q][k] = sn * apk + cs * aqk;
                    }
                    for (int k = 0; k < 3; k++) {
                        double vkp = v[k][p], vkq = v[k][q];
                        v[k][p] = cs * vkp - sn * vkq;
                        v[k][q] = sn * vkp + cs * vkq;
                    }
                }
            }
        }
        Integer[] order = {0, 1, 2};
        final double[][] diag = a;
        java.util.Arrays.sort(order, (i, j) -> Double.compare(diag[j][j], diag[i][i]));
        double[][] axes = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < 3; k++) axes[i][k] = v[k][order[i]];
        }
        return axes;
    }
}
