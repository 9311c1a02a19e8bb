package com.torvibex.app.ext.feature_detection.math_tools;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Point computations in 3D (or in plan where a coordinate model says so): distances between points
 * and point sets, angles, averages, the ends of a line of points, and conversions.
 */
public class Points3D {

    /* The distance of two coordinates, in plan for a 2D model. */
    private static double distance(Coordinate a, Coordinate b, CoordinateModel model) {
        double dx = a.getX() - b.getX(), dy = a.getY() - b.getY();
        if (model != null && !model.hasComponentZ())
            return Math.sqrt(dx * dx + dy * dy);
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * The angle at a vertex between the directions to two other points, in 3D.
     * @param a the first point
     * @param vertex the vertex
     * @param b the second point
     * @return the angle in radians, 0 to π (0 when a point coincides with the vertex)
     */
    public static double calculateAnglePoints(OPoint3D a, OPoint3D vertex, OPoint3D b) {
        double ax = a.getX() - vertex.getX(), ay = a.getY() - vertex.getY(), az = a.getZ() - vertex.getZ();
        double bx = b.getX() - vertex.getX(), by = b.getY() - vertex.getY(), bz = b.getZ() - vertex.getZ();
        double cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
        double cross = Math.sqrt(cx * cx + cy * cy + cz * cz);
        double dot = ax * bx + ay * by + az * bz;
        if (cross == 0 && dot == 0)
            return 0.0;
        return Math.atan2(cross, dot);
    }

    /** @return the 3D distance from a coordinate to the nearest of points (infinite for none) */
    public static double distance(Coord3dDouble c, List<CloudPoint> points) {
        double min = Double.POSITIVE_INFINITY;
        for (CloudPoint p : points)
            min = Math.min(min, distance(c, p.getCoordinate(), CoordinateModel.CM_3D));
        return min;
    }

    /** @return the smallest 3D distance between two point sets (infinite when one is empty) */
    public static double distance(List<CloudPoint> points1, List<CloudPoint> points2) {
        double min = Double.POSITIVE_INFINITY;
        for (CloudPoint p : points1)
            min = Math.min(min, distance(p.getCoordinate(), points2));
        return min;
    }

    /**
     * @param c a coordinate
     * @param coordinates the coordinates
     * @param model CM_2D for the distance in plan, otherwise 3D
     * @return the distance to the nearest coordinate (infinite for none)
     */
    public static double distance(Coord3dDouble c, ArrayList<Coord3dDouble> coordinates, CoordinateModel model) {
        double min = Double.POSITIVE_INFINITY;
        for (Coord3dDouble other : coordinates)
            min = Math.min(min, distance(c, other, model));
        return min;
    }

    /**
     * @param coordinates1 the first set
     * @param coordinates2 the second set
     * @param model CM_2D for the distance in plan, otherwise 3D
     * @return the smallest distance between the sets (infinite when one is empty)
     */
    public static double distance(List<? extends Coordinate> coordinates1, List<? extends Coordinate> coordinates2, CoordinateModel model) {
        return distance(coordinates1, coordinates2, model, null);
    }

    /**
     * As {@link #distance(List, List, CoordinateModel)}, cancelled through a monitor.
     * @param monitor a monitor, or null; a cancel gives the smallest distance found so far
     */
    public static double distance(List<? extends Coordinate> coordinates1, List<? extends Coordinate> coordinates2, CoordinateModel model,
            ProgressMonitor monitor) {
        double min = Double.POSITIVE_INFINITY;
        for (Coordinate a : coordinates1) {
            if (monitor != null && monitor.shouldCancel())
                break;
            for (Coordinate b : coordinates2)
                min = Math.min(min, distance(a, b, model));
        }
        return min;
    }

    /** @return the mean coordinate, or null for none */
    public static Coord3dDouble getAverageCoordinate(List<Coord3dDouble> coordinates) {
        return Statistics.getAverage(coordinates.toArray(new Coord3dDouble[coordinates.size()]));
    }

    /** @return the lowest height of coordinates (NaN for none) */
    public static double getMinZValue(List<Coord3dDouble> coordinates) {
        double min = Double.NaN;
        for (Coord3dDouble c : coordinates)
            if (Double.isNaN(min) || c.getZ() < min)
                min = c.getZ();
        return min;
    }

    /**
     * The two ends of points that lie along a line: the points with the lowest and the highest
     * position along the line fitted to them in plan.
     * @param points the points
     * @return the two ends (the first towards the start of the list), or null for fewer than two points
     */
    public static CloudPoint[] getEndsLine(List<CloudPoint> points) {
        if (points == null || points.size() < 2)
            return null;
        Equation2D line = Equation2D.get(points);
        CloudPoint first = null, last = null;
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (CloudPoint p : points) {
            double t = line.getPosition(p.getCoordinate());
            if (t < min) {
                min = t;
                first = p;
            }
            if (t > max) {
                max = t;
                last = p;
            }
        }
        return new CloudPoint[] { first, last };
    }

    /**
     * As {@link #getEndsLine(List)}, for coordinates.
     * @return the two ends, or null for fewer than two coordinates
     */
    public static Coord3dDouble[] getEndsLineCoordinates(List<Coord3dDouble> coordinates) {
        CloudPoint[] ends = getEndsLine(convertToCloudPoints(coordinates));
        if (ends == null)
            return null;
        return new Coord3dDouble[] { ends[0].getCoordinate(), ends[1].getCoordinate() };
    }

    /** @return cloud points at coordinates, in order */
    public static List<CloudPoint> convertToCloudPoints(List<Coord3dDouble> coordinates) {
        return PointsUtils.toCloudPoints(coordinates);
    }

    /** @return cloud points at coordinates, in order */
    public static CloudPoint[] convertToCloudPoints(Coord3dDouble[] coordinates) {
        CloudPoint[] points = new CloudPoint[coordinates.length];
        for (int i = 0; i < coordinates.length; i++)
            points[i] = CloudPoint.create(0, coordinates[i].getX(), coordinates[i].getY(), coordinates[i].getZ(), 0, 0);
        return points;
    }

    /** @return the coordinates of cloud points, in order */
    public static List<Coord3dDouble> convertToCoordinates(List<CloudPoint> points) {
        return PointsUtils.toCoordinates(points);
    }

    /** @return plan points as coordinates at height 0, in order */
    public static Coord3dDouble[] convertToCoordinates(Point2D[] points) {
        Coord3dDouble[] coordinates = new Coord3dDouble[points.length];
        for (int i = 0; i < points.length; i++)
            coordinates[i] = new Coord3dDouble(points[i].getX(), points[i].getY(), 0.0);
        return coordinates;
    }
}
