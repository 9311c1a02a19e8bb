package com.torvibex.app.ext.feature_detection.math_tools;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that move coordinates, points and bounds between the world referential and the
 * referential of an OPlane3D. Every method returns new objects rather than changing its inputs.
 */
public class PlaneUtils {

    /**
     * Project a given world coordinate on a given plane.
     * The returned coordinate is the position of the projected point in the referential of the plane
     */
    public static Coord3dDouble convertToPlaneCoordinate(OPlane3D plane, Coord3dDouble coordinate) {
        OPoint3D projectionResult = OPoint3D.create();
        // The projection is written into a point created on each call, so two calls never share a
        // result object.
        plane.getProjectionTo(OPoint3D.fromCoordinate(coordinate, false), projectionResult);
        return projectionResult.getCoordinate();
    }

    /**
     * Project a given world point on a given plane.
     * The returned point is the position of the projected point in the referential of the plane
     */
    public static OPoint3D convertToPlanePoint(OPlane3D plane, OPoint3D point) {
        OPoint3D projectionResult = OPoint3D.create();
        plane.getProjectionTo(point, projectionResult);
        return projectionResult;
    }

    /**
     * Convert a coordinate from the plane referential to the world referential
     */
    public static Coord3dDouble convertFromPlaneCoordinate(OPlane3D plane, Coord3dDouble coordinate) {
        OPoint3D projectionResult = OPoint3D.create();
        // The three components are read as plane-referential values, and the plane builds the
        // matching world point from them.
        plane.getPlanePointTo(coordinate.getX(), coordinate.getY(), coordinate.getZ(), projectionResult);
        return projectionResult.getCoordinate();
    }

    /**
     * Convert a point from the plane referential to the world referential
     */
    public static OPoint3D convertFromPlanePoint(OPlane3D plane, OPoint3D point) {
        OPoint3D projectionResult = OPoint3D.create();
        plane.getPlanePointTo(point.getX(), point.getY(), point.getZ(), projectionResult);
        return projectionResult;
    }

    /**
     * Project the given coordinates into the referential of the plane
     */
    public static List<Coord3dDouble> convertToPlaneCoordinates(OPlane3D plane, List<Coord3dDouble> coordinates) {
        // The output keeps the size and order of the input, one conversion per element. A null
        // list throws NullPointerException when the loop starts.
        List<Coord3dDouble> planeCoordinates = new ArrayList<>();
        for (Coord3dDouble coordinate : coordinates) {
            planeCoordinates.add(convertToPlaneCoordinate(plane, coordinate));
        }
        return planeCoordinates;
    }

    /**
     * Project the given coordinates into the referential of the plane
     */
    public static Coord3dDouble[] convertToPlaneCoordinates(OPlane3D plane, Coord3dDouble[] coordinates) {
        Coord3dDouble[] planeCoordinates = new Coord3dDouble[coordinates.length];
        for (int i = 0 ; i < coordinates.length ; ++i) {
            planeCoordinates[i] = convertToPlaneCoordinate(plane, coordinates[i]);
        }
        return planeCoordinates;
    }

    /**
     * Convert coordinates from the plane referential to the world referential
     */
    public static List<Coord3dDouble> convertFromPlaneCoordinates(OPlane3D plane, List<Coord3dDouble> coordinates) {
        List<Coord3dDouble> worldCoordinates = new ArrayList<>();
        for (Coord3dDouble coordinate : coordinates) {
            worldCoordinates.add(convertFromPlaneCoordinate(plane, coordinate));
        }
        return worldCoordinates;
    }

    /**
     * Convert coordinates from the plane referential to the world referential
     */
    public static Coord3dDouble[] convertFromPlaneCoordinates(OPlane3D plane, Coord3dDouble[] coordinates) {
        // Only this overload returns null for a null plane or array. A null element inside the
        // array still reaches convertFromPlaneCoordinate.
        if (plane == null || coordinates == null) return null;
        Coord3dDouble[] worldCoordinates = new Coord3dDouble[coordinates.length];
        for (int i = 0 ; i < coordinates.length ; ++i) {
            worldCoordinates[i] = convertFromPlaneCoordinate(plane, coordinates[i]);
        }
        return worldCoordinates;
    }

    /**
     * Project the provided points on the given plane
     */
    public static OPoint3D[] convertToPlanePoints(OPlane3D plane, OPoint3D[] points) {
        OPoint3D[] planePoints = new OPoint3D[points.length];
        for (int i = 0 ; i < points.length ; ++i) {
            planePoints[i] = convertToPlanePoint(plane, points[i]);
        }
        return planePoints;
    }

    /**
     * Convert the provided points from the referential of the given plane to the world referential
     */
    public static OPoint3D[] convertFromPlanePoints(OPlane3D plane, OPoint3D[] points) {
        OPoint3D[] worldPoints = new OPoint3D[points.length];
        for (int i = 0 ; i < points.length ; ++i) {
            worldPoints[i] = convertFromPlanePoint(plane, points[i]);
        }
        return worldPoints;
    }

    /**
     * Convert the bounds from the world referential into the referential of the given plane
     */
    public static SpatialBounds convertToPlaneBounds(OPlane3D plane, SpatialBounds spatialBounds) {
        // All eight corners are converted, not only the min and max corners. After a change of
        // referential any corner can become the extreme on an axis. The returned bounds are the
        // axis-aligned box around the converted corners, so they can enclose more volume than the
        // input.
        Coord3dDouble[] coordinates = new Coord3dDouble[8];
        coordinates[0] = new Coord3dDouble(spatialBounds.getMinX(), spatialBounds.getMinY(), spatialBounds.getMinZ());
        coordinates[1] = new Coord3dDouble(spatialBounds.getMinX(), spatialBounds.getMaxY(), spatialBounds.getMinZ());
        coordinates[2] = new Coord3dDouble(spatialBounds.getMaxX(), spatialBounds.getMinY(), spatialBounds.getMinZ());
        coordinates[3] = new Coord3dDouble(spatialBounds.getMaxX(), spatialBounds.getMaxY(), spatialBounds.getMinZ());

        coordinates[4] = new Coord3dDouble(spatialBounds.getMinX(), spatialBounds.getMinY(), spatialBounds.getMaxZ());
        coordinates[5] = new Coord3dDouble(spatialBounds.getMinX(), spatialBounds.getMaxY(), spatialBounds.getMaxZ());
        coordinates[6] = new Coord3dDouble(spatialBounds.getMaxX(), spatialBounds.getMinY(), spatialBounds.getMaxZ());
        coordinates[7] = new Coord3dDouble(spatialBounds.getMaxX(), spatialBounds.getMaxY(), spatialBounds.getMaxZ());

        Coord3dDouble[] convertedCoordinates = new Coord3dDouble[8];
        for (int i = 0 ; i < 8 ; ++i) {
            convertedCoordinates[i] = convertToPlaneCoordinate(plane, coordinates[i]);
        }

        return SpatialBounds.fromCoordinateList(convertedCoordinates);
    }

    /**
     * Convert the bounds from the referential of the given plane into the world referential
     */
    public static SpatialBounds convertFromPlaneBounds(OPlane3D plane, SpatialBounds spatialBounds) {
        // Same eight-corner conversion as convertToPlaneBounds, run in the other direction.
        Coord3dDouble[] coordinates = new Coord3dDouble[8];
        coordinates[0] = new Coord3dDouble(spatialBounds.getMinX(), spatialBounds.getMinY(), spatialBounds.getMinZ());
        coordinates[1] = new Coord3dDouble(spatialBounds.getMinX(), spatialBounds.getMaxY(), spatialBounds.getMinZ());
        coordinates[2] = new Coord3dDouble(spatialBounds.getMaxX(), spatialBounds.getMinY(), spatialBounds.getMinZ());
        coordinates[3] = new Coord3dDouble(spatialBounds.getMaxX(), spatialBounds.getMaxY(), spatialBounds.getMinZ());

        coordinates[4] = new Coord3dDouble(spatialBounds.getMinX(), spatialBounds.getMinY(), spatialBounds.getMaxZ());
        coordinates[5] = new Coord3dDouble(spatialBounds.getMinX(), spatialBounds.getMaxY(), spatialBounds.getMaxZ());
        coordinates[6] = new Coord3dDouble(spatialBounds.getMaxX(), spatialBounds.getMinY(), spatialBounds.getMaxZ());
        coordinates[7] = new Coord3dDouble(spatialBounds.getMaxX(), spatialBounds.getMaxY(), spatialBounds.getMaxZ());

        Coord3dDouble[] convertedCoordinates = new Coord3dDouble[8];
        for (int i = 0 ; i < 8 ; ++i) {
            convertedCoordinates[i] = convertFromPlaneCoordinate(plane, coordinates[i]);
        }

        return SpatialBounds.fromCoordinateList(convertedCoordinates);
    }

    /**
     * The result is expressed in lengths of direction1. For example, 3 m with a direction length
     * of 1.5 gives 2. A zero-length direction gives Infinity, or NaN for a size of 0.
     */
    public static double convertToPlaneXSize(OPlane3D plane, double xSize_in_meters) {
        double planeXVector_length = plane.getDirection1().getLength();
        return xSize_in_meters / planeXVector_length;
    }

    /**
     * The result is expressed in lengths of direction2. For example, 3 m with a direction length
     * of 0.5 gives 6.
     */
    public static double convertToPlaneYSize(OPlane3D plane, double ySize_in_meters) {
        double planeYVector_length = plane.getDirection2().getLength();
        return ySize_in_meters / planeYVector_length;
    }

    /**
     * Create an OPlane3D with direction vectors normalized
     */
    public static OPlane3D normalizePlane(OPlane3D plane) {
        // The direction vectors run from point0 to point1 and from point0 to point2. point0 is
        // kept unchanged in the new plane.
        OLine3D firstDirectionVector = new OLine3D(plane.getPoint0(), plane.getPoint1(), true);
        OLine3D secondDirectionVector = new OLine3D(plane.getPoint0(), plane.getPoint2(), true);
        double firstDirectionVectorLength = firstDirectionVector.getLength();
        double secondDirectionVectorLength = secondDirectionVector.getLength();

        // Each direction is scaled by 1/length so the new point sits one unit from point0. A
        // length of 4 gives a parameter of 0.25. A zero-length direction gives an infinite
        // parameter.
        OPoint3D normalizedPoint1 = firstDirectionVector.getPoint(1 / firstDirectionVectorLength);
        OPoint3D normalizedPoint2 = secondDirectionVector.getPoint(1 / secondDirectionVectorLength);

        OPlane3D normalizedPlane = null;
        return normalizedPlane = new OPlane3D(plane.getPoint0(), normalizedPoint1, normalizedPoint2);
    }

    /**
     * Create a vertical plane according to a given line and containing a given point
     * @param line        The direction of the future plane. The z component is ignored
     * @param planePoint  The position of the plane on the line. All the component are considered
     */
    public static OPlane3D createVertical(OLine3D line, OPoint3D planePoint) {
        // The Z of the line is dropped here, so only its horizontal direction matters.
        OLine2D horizontalLine = LineUtils.to2D(line);
        OLine2D horizontalPerpendicularLine = horizontalLine.getPerpendicular(planePoint.to2D());
        // The perpendicular's point is lifted to planePoint's Z, so both points passed to
        // createVertical share one height. The plane's horizontal trace therefore follows the
        // perpendicular to the line through planePoint.
        OPoint3D newPlaneP2 = horizontalPerpendicularLine.getPoint1().to3D(planePoint.getZ());
        OPlane3D plane = OPlane3D.createVertical(planePoint, newPlaneP2);
        return plane;
    }

    /**
     * Reorder the points of the provided plane so the three points of the plane create a vertical plane
     */
    public static OPlane3D verticalizePlane(OPlane3D plane) {
        // To find how to order the plane points, we have to find how the plane points relate to each other
        // To do this, we find two points that have the same X/Y components by comparing all the points together
        OPoint3D p0 = plane.getPoint0();
        OPoint3D p1 = plane.getPoint1();
        OPoint3D p2 = plane.getPoint2();
        // Two points count as one vertical when their XY distance is at most 0.01. The pairs are
        // tested in the order p0-p1, p0-p2, p1-p2, and the first match wins.
        if (p0.getDistance2D(p1) <= 0.01) {
            // p0 & p1 have the same [xy] -> order the plane points as [p0 p2 p1] or as [p1 p2 p0]
            if (p0.getZ() < p1.getZ()) return new OPlane3D(p0, p2, p1);
            else return new OPlane3D(p1, p2, p0);
        } else if (p0.getDistance2D(p2) <= 0.01) {
            // p0 & p2 have the same [xy] -> order the plane points as [p0 p1 p2] or as [p2 p1 p0]
            if (p0.getZ() < p2.getZ()) return new OPlane3D(p0, p1, p2);
            else return new OPlane3D(p2, p1, p0);
        } else if (p1.getDistance2D(p2) <= 0.01) {
            // p1 & p2 have the same [xy] -> order the plane points as [p1 p0 p2] or as [p2 p0 p1]
            if (p1.getZ() < p2.getZ()) return new OPlane3D(p1, p0, p2);
            else return new OPlane3D(p2, p0, p1);
        } else {
            // If no two points share the same [xy], build a vertical plane through p0 using [x+1 y+1 z] and [x y z+1]
            OPoint3D firstPoint = p0;
            // This fallback ignores p1 and p2, so the result generally does not contain them.
            // thirdPoint is passed as point1, so direction1 is (+1, +1, 0) and direction2 is +Z.
            OPoint3D secondPoint = new OPoint3D(firstPoint.getX(), firstPoint.getY(), firstPoint.getZ() + 1, true);
            OPoint3D thirdPoint = new OPoint3D(firstPoint.getX() + 1, firstPoint.getY() + 1, firstPoint.getZ(), true);
            OPlane3D normalPlane = new OPlane3D(firstPoint, thirdPoint, secondPoint);
            return normalPlane;
        }
    }

    /**
     * Return a copy of the provided plane that have been translated according to the provided vector
     * @param plane  The plane to translate
     * @param vector  The translation to apply to the plane
     */
    public static OPlane3D getParallel(OPlane3D plane, Vector vector) {
        OPoint3D p0 = plane.getPoint0();
        OPoint3D p1 = plane.getPoint1();
        OPoint3D p2 = plane.getPoint2();

        // All three points move by the same vector, so the direction vectors are unchanged. For
        // example, a vector of (0, 0, 2) raises the plane by 2.
        OPoint3D newPlaneP0 = new OPoint3D(p0.getX() + vector.getX(), p0.getY() + vector.getY(), p0.getZ() + vector.getZ(), true);
        OPoint3D newPlaneP1 = new OPoint3D(p1.getX() + vector.getX(), p1.getY() + vector.getY(), p1.getZ() + vector.getZ(), true);
        OPoint3D newPlaneP2 = new OPoint3D(p2.getX() + vector.getX(), p2.getY() + vector.getY(), p2.getZ() + vector.getZ(), true);

        OPlane3D parallelPlane = new OPlane3D(newPlaneP0, newPlaneP1, newPlaneP2);
        return parallelPlane;
    }
}
