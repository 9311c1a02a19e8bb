package com.torvibex.app.ext.feature_detection.math_tools;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A line in the XY plane, through a point along a unit direction: through two points, or fitted to
 * points (the principal axis of their spread, so vertical lines fit as well as any other).
 */
public class Equation2D {

    /* A point of the line. */
    private final double px;
    private final double py;
    /* The unit direction of the line. */
    private final double dx;
    private final double dy;

    /**
     * The line through two points, directed from the first to the second.
     * @param from the first point
     * @param to the second point
     */
    public Equation2D(Coord3dDouble from, Coord3dDouble to) {
        px = from.getX();
        py = from.getY();
        double ddx = to.getX() - from.getX();
        double ddy = to.getY() - from.getY();
        double length = Math.hypot(ddx, ddy);
        dx = length == 0 ? 0 : ddx / length;
        dy = length == 0 ? 1 : ddy / length;
    }

    /**
     * The line fitted to points (total least squares), directed from the first point towards the
     * last.
     * @param points two or more points
     */
    public Equation2D(List<Coord3dDouble> points) {
        double cx = 0, cy = 0;
        for (Coord3dDouble c : points) {
            cx += c.getX();
            cy += c.getY();
        }
        int n = Math.max(1, points.size());
        cx /= n;
        cy /= n;
        double sxx = 0, syy = 0, sxy = 0;
        for (Coord3dDouble c : points) {
            double x = c.getX() - cx, y = c.getY() - cy;
            sxx += x * x;
            syy += y * y;
            sxy += x * y;
        }
        /* Direction of the largest spread. */
        double angle = 0.5 * Math.atan2(2 * sxy, sxx - syy);
        double ddx = Math.cos(angle), ddy = Math.sin(angle);
        if (points.size() >= 2) {
            Coord3dDouble first = points.get(0), last = points.get(points.size() - 1);
            if ((last.getX() - first.getX()) * ddx + (last.getY() - first.getY()) * ddy < 0) {
                ddx = -ddx;
                ddy = -ddy;
            }
        }
        px = cx;
        py = cy;
        dx = ddx;
        dy = ddy;
    }

    /**
     * The line fitted to cloud points.
     * @param points two or more points
     * @return the fitted line
     */
    public static Equation2D get(List<CloudPoint> points) {
        List<Coord3dDouble> coordinates = new ArrayList<Coord3dDouble>(points.size());
        for (CloudPoint p : points)
            coordinates.add(p.getCoordinate());
        return new Equation2D(coordinates);
    }

    /**
     * The counter-clockwise angle that turns the line parallel to the Y axis: rotating by it (see
     * {@link Rotations}) gives the line's points one x. Between 0 and π.
     * @return the angle in radians
     */
    public double getAngleToY() {
        double angle = Math.PI / 2 - Math.atan2(dy, dx);
        angle = angle % Math.PI;
        if (angle < 0)
            angle += Math.PI;
        return angle;
    }

    /**
     * The point of the line closest (in XY) to a coordinate, at the coordinate's height.
     * @param c the coordinate
     * @return the projection on the line
     */
    public Coord3dDouble getCloserOnLine(Coord3dDouble c) {
        double t = (c.getX() - px) * dx + (c.getY() - py) * dy;
        return new Coord3dDouble(px + t * dx, py + t * dy, c.getZ());
    }

    /**
     * The distance position of a coordinate's projection along the line, from the line's point.
     * @param c the coordinate
     * @return the signed position
     */
    public double getPosition(Coord3dDouble c) {
        return (c.getX() - px) * dx + (c.getY() - py) * dy;
    }
}
