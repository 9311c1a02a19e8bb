package com.torvibex.app.ext.feature_detection.math_tools;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Point computations in plan (XY): distances, angles, the ends of a line of points and slices.
 */
public class Points2D {

    /**
     * The angle at a vertex between the directions to two other points.
     * @param a the first point
     * @param vertex the vertex
     * @param b the second point
     * @return the angle in radians, 0 to π (0 when a point coincides with the vertex)
     */
    public static double calculateAngle(OPoint2D a, OPoint2D vertex, OPoint2D b) {
        double ax = a.getX() - vertex.getX(), ay = a.getY() - vertex.getY();
        double bx = b.getX() - vertex.getX(), by = b.getY() - vertex.getY();
        if ((ax == 0 && ay == 0) || (bx == 0 && by == 0))
            return 0.0;
        return Math.abs(Math.atan2(ax * by - ay * bx, ax * bx + ay * by));
    }

    /** @return the distance in plan between two coordinates */
    public static double distance(Coord3dDouble c1, Coord3dDouble c2) {
        return Math.hypot(c1.getX() - c2.getX(), c1.getY() - c2.getY());
    }

    /** @return the distance in plan from a coordinate to the nearest of points (infinite for none) */
    public static double distance(Coord3dDouble c, List<CloudPoint> points) {
        double min = Double.POSITIVE_INFINITY;
        for (CloudPoint p : points)
            min = Math.min(min, Math.hypot(c.getX() - p.getX(), c.getY() - p.getY()));
        return min;
    }

    /**
     * The two ends in plan of points that lie along a line: the points with the lowest and the
     * highest position along the line fitted to them.
     * @param points the points
     * @return the two ends (the first towards the start of the list), or null for fewer than two points
     */
    public static List<Point2D> getEndsLine(List<CloudPoint> points) {
        CloudPoint[] ends = Points3D.getEndsLine(points);
        if (ends == null)
            return null;
        List<Point2D> result = new ArrayList<Point2D>(2);
        for (CloudPoint p : ends)
            result.add(new Point2D.Double(p.getX(), p.getY()));
        return result;
    }

    /**
     * Cuts points into consecutive slices of a fixed length along Y, from the lowest Y; empty
     * slices are left out.
     * @param points the points
     * @param length the slice length
     * @return the slices in Y order, each with its points in Y order
     */
    public static List<List<CloudPoint>> getFixedSlicesY(List<CloudPoint> points, double length) {
        List<List<CloudPoint>> slices = new ArrayList<List<CloudPoint>>();
        if (points.isEmpty() || !(length > 0))
            return slices;
        List<CloudPoint> sorted = new ArrayList<CloudPoint>(points);
        sorted.sort(Comparator.comparingDouble(CloudPoint::getY));
        double minY = sorted.get(0).getY();
        List<CloudPoint> slice = null;
        long sliceIndex = -1;
        for (CloudPoint p : sorted) {
            long index = (long) Math.floor((p.getY() - minY) / length);
            if (index != sliceIndex) {
                slice = new ArrayList<CloudPoint>();
                slices.add(slice);
                sliceIndex = index;
            }
            slice.add(p);
        }
        return slices;
    }
}
