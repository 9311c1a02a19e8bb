package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawUtil;

import java.util.ArrayList;

/**
 * Point measured in several viewers: its position is the least-squares intersection of the pixel
 * rays of its viewer-measurements, computed in the Cartesian {@link MeasureManager#INTERN_CRS}. The
 * error is the mean distance of that point to the rays. With a single viewer-measurement the picked
 * world position is used.
 */
public class PointMeasurementTriangulation extends PointMeasurement {

    @Override
    public boolean getPosition(String crs, OPoint3D position, OPoint3D precision) {
        String intern = MeasureManager.INTERN_CRS;

        // Rays of the viewer-measurements, in the intern CRS.
        ArrayList<OLine3D> rays = new ArrayList<OLine3D>();
        for (int i = 0; i < size(); i++) {
            ViewerMeasurement measurement = get(i);
            if (measurement.getProjection() == null || measurement.getPixel() == null) {
                continue;
            }
            String rayCRS = measurement.getProjection().getCRS();
            OLine3D ray = DrawUtil.getLineRayFromPixel(measurement.getProjection(), measurement.getPixel());
            OPoint3D p0 = CRSTransform.transformPoint(ray.getPoint0(), rayCRS, intern);
            OPoint3D p1 = CRSTransform.transformPoint(ray.getPointAtDistance(1.0), rayCRS, intern);
            rays.add(OLine3D.fromPoints(p0, p1));
        }

        // One ray only: fall back on the position picked in the viewer.
        if (rays.size() < 2) {
            for (int i = 0; i < size(); i++) {
                if (get(i).getWorldCoordinate() != null) {
                    position.setCoordinate(get(i).getWorldCoordinate().transformTo(crs).getCoordinate());
                    precision.setXYZ(0, 0, 0);
                    return true;
                }
            }
            return false;
        }

        // Normal equations: sum(I - d d^T) p = sum(I - d d^T) a, for each ray a + t d.
        double[][] m = new double[3][3];
        double[] b = new double[3];
        for (OLine3D ray : rays) {
            OPoint3D d = ray.getDirection();
            double[] dv = {d.getX(), d.getY(), d.getZ()};
            OPoint3D a = ray.getPoint0();
            double[] av = {a.getX(), a.getY(), a.getZ()};
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    double v = (r == c ? 1.0 : 0.0) - dv[r] * dv[c];
                    m[r][c] += v;
                    b[r] += v * av[c];
                }
            }
        }
        double[] p = solve(m, b);
        if (p == null) {
            // Parallel rays have no intersection.
            return false;
        }
        OPoint3D solution = new OPoint3D(p[0], p[1], p[2], false);

        // Error: mean distance to the rays, in 3D, in XY and in Z of the target CRS.
        OPoint3D target = CRSTransform.transformPoint(solution, intern, crs);
        double errorXYZ = 0;
        double errorXY = 0;
        double errorZ = 0;
        for (OLine3D ray : rays) {
            OPoint3D onRay = CRSTransform.transformPoint(ray.getProjectionPoint(solution), intern, crs);
            errorXYZ += target.getDistance(onRay);
            errorXY += target.getDistance2D(onRay);
            errorZ += Math.abs(target.getZ() - onRay.getZ());
        }
        int n = rays.size();
        position.set(target);
        precision.setXYZ(errorXYZ / n, errorXY / n, errorZ / n);
        return true;
    }

    /**
     * Solve the 3x3 system m x = b by Cramer's rule; null when it is singular.
     */
    private static double[] solve(double[][] m, double[] b) {
        double det = det3(m[0][0], m[0][1], m[0][2], m[1][0], m[1][1], m[1][2], m[2][0], m[2][1], m[2][2]);
        if (Math.abs(det) < 1.0e-12) {
            return null;
        }
        double x = det3(b[0], m[0][1], m[0][2], b[1], m[1][1], m[1][2], b[2], m[2][1], m[2][2]) / det;
        double y = det3(m[0][0], b[0], m[0][2], m[1][0], b[1], m[1][2], m[2][0], b[2], m[2][2]) / det;
        double z = det3(m[0][0], m[0][1], b[0], m[1][0], m[1][1], b[1], m[2][0], m[2][1], b[2]) / det;
        return new double[]{x, y, z};
    }

    private static double det3(double a, double b, double c, double d, double e, double f, double g, double h, double i) {
        return a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
    }
}
