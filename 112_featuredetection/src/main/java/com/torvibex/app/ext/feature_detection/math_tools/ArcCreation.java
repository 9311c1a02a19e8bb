package com.torvibex.app.ext.feature_detection.math_tools;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;

/**
 * Arcs that join two lines: the fillet of a radius tangent to both (a bend of a pipe between two
 * straight pieces).
 */
public class ArcCreation {

    /**
     * The arc of a radius tangent to two lines that meet at a corner: the first line runs into the
     * corner, the second leaves it. Where the lines do not meet, the corner is the middle of their
     * closest points.
     * @param line0 the line into the corner
     * @param line1 the line out of the corner
     * @param radius the radius of the arc
     * @return the arc from its tangent point on line0, through its middle, to its tangent point on
     *         line1; a straight line from the end of line0 to the start of line1 when the lines are
     *         parallel
     */
    public static SpatialLine createArcConnectingLines(OLine3D line0, OLine3D line1, double radius) {
        double[] corner = corner(line0, line1);
        double[] u = unit(line0.getPoint0(), line0.getPoint1(), -1);
        double[] v = unit(line1.getPoint0(), line1.getPoint1(), 1);
        double cos = u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
        SPath path = new SPath(CoordinateModel.CM_3D);
        if (u[3] == 0 || v[3] == 0 || Math.abs(cos) > 1 - 1e-9) {
            path.moveTo(line0.getPoint1().getCoordinate());
            path.lineTo(line1.getPoint0().getCoordinate());
            return new SpatialLine(path);
        }
        double theta = Math.acos(cos);
        double tangent = radius / Math.tan(theta / 2);
        double[] b = { u[0] + v[0], u[1] + v[1], u[2] + v[2] };
        double bl = Math.sqrt(b[0] * b[0] + b[1] * b[1] + b[2] * b[2]);
        double centre = radius / Math.sin(theta / 2);
        double middle = centre - radius;
        path.moveTo(CoordinateModel.CM_3D.createXYZ(corner[0] + u[0] * tangent, corner[1] + u[1] * tangent, corner[2] + u[2] * tangent));
        path.arcTo(CoordinateModel.CM_3D.createXYZ(corner[0] + b[0] / bl * middle, corner[1] + b[1] / bl * middle, corner[2] + b[2] / bl * middle),
                CoordinateModel.CM_3D.createXYZ(corner[0] + v[0] * tangent, corner[1] + v[1] * tangent, corner[2] + v[2] * tangent));
        return new SpatialLine(path);
    }

    /* The unit direction from p0 to p1 times sign, with its original length as 4th value. */
    private static double[] unit(OPoint3D p0, OPoint3D p1, double sign) {
        double dx = p1.getX() - p0.getX(), dy = p1.getY() - p0.getY(), dz = p1.getZ() - p0.getZ();
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (l == 0)
            return new double[] { 0, 0, 0, 0 };
        return new double[] { sign * dx / l, sign * dy / l, sign * dz / l, l };
    }

    /* The meeting point of two lines: the middle of their closest points. */
    private static double[] corner(OLine3D line0, OLine3D line1) {
        OPoint3D p = line0.getPoint0(), q = line1.getPoint0();
        double[] d1 = { line0.getPoint1().getX() - p.getX(), line0.getPoint1().getY() - p.getY(), line0.getPoint1().getZ() - p.getZ() };
        double[] d2 = { line1.getPoint1().getX() - q.getX(), line1.getPoint1().getY() - q.getY(), line1.getPoint1().getZ() - q.getZ() };
        double[] r = { p.getX() - q.getX(), p.getY() - q.getY(), p.getZ() - q.getZ() };
        double a = dot(d1, d1), e = dot(d2, d2), b = dot(d1, d2), c = dot(d1, r), f = dot(d2, r);
        double denominator = a * e - b * b;
        if (Math.abs(denominator) < 1e-12)
            return new double[] { line0.getPoint1().getX(), line0.getPoint1().getY(), line0.getPoint1().getZ() };
        double s = (b * f - c * e) / denominator;
        double t = (a * f - b * c) / denominator;
        return new double[] { (p.getX() + s * d1[0] + q.getX() + t * d2[0]) / 2, (p.getY() + s * d1[1] + q.getY() + t * d2[1]) / 2,
                (p.getZ() + s * d1[2] + q.getZ() + t * d2[2]) / 2 };
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
