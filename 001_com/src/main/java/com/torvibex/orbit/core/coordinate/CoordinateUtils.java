package com.torvibex.orbit.core.coordinate;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Distances and bounds of coordinates.
 */
public final class CoordinateUtils {
    private CoordinateUtils() {
    }

    /** Gets the distance in X and Y. */
    public static double distance2D(Coordinate a, Coordinate b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }

    /** Gets the distance in X, Y and Z. */
    public static double distance3D(Coordinate a, Coordinate b) {
        double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Gets the bounds, in a CRS, of the square reaching a distance in metres from a position on
     * every side.
     */
    public static SpatialBounds addMetricBounds(String crs, Coordinate position, double metricRadius) {
        return LocalGeoGraphicPlane.getMetricBounds(new CRSCoordinate(crs, position), metricRadius).getBounds();
    }

    /**
     * Transforms the corners of a box and writes the bounds of the result into two points.
     */
    public static void affineTransformBounds2D(double minX, double minY, double maxX, double maxY, AffineTransform transform,
                                               Point2D.Double min, Point2D.Double max) {
        double[] corners = {minX, minY, maxX, minY, maxX, maxY, minX, maxY};
        transform.transform(corners, 0, corners, 0, 4);
        min.setLocation(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        max.setLocation(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        for (int i = 0; i < 8; i += 2) {
            min.setLocation(Math.min(min.x, corners[i]), Math.min(min.y, corners[i + 1]));
            max.setLocation(Math.max(max.x, corners[i]), Math.max(max.y, corners[i + 1]));
        }
    }

    /** Gets the size that a length takes through a transform (its mean scale). */
    public static double transformSize(double size, AffineTransform transform) {
        return size * Math.sqrt(Math.abs(transform.getDeterminant()));
    }

    /**
     * Unites two bounds given as minimum and maximum corners; a null bounds gives the other.
     */
    public static Coord2dDouble[] uniteBounds2D(Coord2dDouble[] a, Coord2dDouble[] b) {
        if (a == null) return b == null ? null : new Coord2dDouble[]{b[0].copy(), b[1].copy()};
        if (b == null) return new Coord2dDouble[]{a[0].copy(), a[1].copy()};
        return new Coord2dDouble[]{
                new Coord2dDouble(Math.min(a[0].getX(), b[0].getX()), Math.min(a[0].getY(), b[0].getY())),
                new Coord2dDouble(Math.max(a[1].getX(), b[1].getX()), Math.max(a[1].getY(), b[1].getY()))};
    }

    /** Gets the difference in Z, as a positive value. */
    public static double distanceZ(Coordinate a, Coordinate b) {
        return Math.abs(a.getZ() - b.getZ());
    }

    /**
     * Transforms a coordinate in place and returns it.
     *
     * @param copy true to transform and return a copy instead
     */
    public static Coordinate transformCoordinate(Coordinate coordinate, com.torvibex.orbit.core.coordinate.transform.CoordinateTransform transform, boolean copy) {
        Coordinate target = copy ? coordinate.copy() : coordinate;
        transform.transformTo(coordinate, target);
        return target;
    }
}
