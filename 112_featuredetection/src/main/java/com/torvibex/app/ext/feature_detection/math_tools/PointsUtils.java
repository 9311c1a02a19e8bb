package com.torvibex.app.ext.feature_detection.math_tools;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between the point types the detectors use (cloud points, coordinates, geometry
 * points) and the bounds of coordinate sets.
 */
public class PointsUtils {

    /**
     * The bounds of coordinates.
     * @param coordinates the coordinates
     * @return the bounds; invalid bounds for no coordinates
     */
    public static SpatialBounds getBounds(List<? extends Coordinate> coordinates) {
        SpatialBounds bounds = new SpatialBounds();
        for (Coordinate c : coordinates)
            bounds.addCoordinate(c);
        return bounds;
    }

    /**
     * Cloud points at coordinates (no attributes).
     * @param coordinates the coordinates
     * @return new cloud points, in order
     */
    public static List<CloudPoint> toCloudPoints(List<Coord3dDouble> coordinates) {
        List<CloudPoint> points = new ArrayList<CloudPoint>(coordinates.size());
        for (Coord3dDouble c : coordinates)
            points.add(CloudPoint.create(0, c.getX(), c.getY(), c.getZ(), 0, 0));
        return points;
    }

    /**
     * The coordinates of cloud points, as 3D coordinates (in a list of any coordinate type).
     * @param points the points
     * @return new coordinates, in order
     */
    @SuppressWarnings("unchecked")
    public static <T extends Coordinate> List<T> toCoordinates(List<CloudPoint> points) {
        List<T> coordinates = new ArrayList<T>(points.size());
        for (CloudPoint p : points)
            coordinates.add((T) p.getCoordinate());
        return coordinates;
    }

    /**
     * The coordinates of cloud points.
     * @param points the points
     * @return new 3D coordinates, in order
     */
    public static Coord3dDouble[] toCoordinates(CloudPoint[] points) {
        Coord3dDouble[] coordinates = new Coord3dDouble[points.length];
        for (int i = 0; i < points.length; i++)
            coordinates[i] = points[i].getCoordinate();
        return coordinates;
    }

    /**
     * Coordinates as 3D coordinates (z 0 for 2D ones).
     * @param coordinates the coordinates
     * @return the 3D coordinates, in order (3D ones are not copied)
     */
    public static List<Coord3dDouble> toCoordinates3D(List<Coordinate> coordinates) {
        List<Coord3dDouble> result = new ArrayList<Coord3dDouble>(coordinates.size());
        for (Coordinate c : coordinates)
            result.add(c instanceof Coord3dDouble ? (Coord3dDouble) c : new Coord3dDouble(c.getX(), c.getY(), c.getZ()));
        return result;
    }

    /**
     * Coordinates as geometry points.
     * @param coordinates the coordinates
     * @return new immutable points, in order
     */
    public static List<OPoint3D> toOPoints3D(List<Coord3dDouble> coordinates) {
        List<OPoint3D> points = new ArrayList<OPoint3D>(coordinates.size());
        for (Coord3dDouble c : coordinates)
            points.add(OPoint3D.fromCoordinate(c, false));
        return points;
    }
}
