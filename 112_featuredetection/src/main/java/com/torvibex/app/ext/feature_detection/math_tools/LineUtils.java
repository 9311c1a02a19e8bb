package com.torvibex.app.ext.feature_detection.math_tools;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.cos;
import static java.lang.Math.sin;

/**
 * Provides a set of tools to derive property from lines.
 */
public class LineUtils {

    /**
     * Converts a distance from the line start point to a distance between 0 and 1.
     * The distance is computed with the full line length.
     * @param line  Line to consider
     * @param distance The distance to convert
     *
     * @return The resulting distance.
     */
    public static double convertToLineDistance(OLine3D line, double distance){
        // The result is not clamped: 2.5 on a line of 10 gives 0.25, but 15 gives 1.5. A
        // zero-length line gives an infinite or NaN result.
        return distance/line.getLength();
    }

    /**
     * Converts a distance from the line start point to a distance between 0 and 1.
     * The distance is computed with the full line length.
     *
     * @param line
     * @param distance
     * @return
     */
    public static double convertToLineDistance(OLine2D line, double distance){
        return distance/line.getLength();
    }

    /**
     * Converts {@param distance} from a line distance (distance between 0 and 1)
     * to a metric distance.
     *
     * @param line
     * @param distance
     * @return
     */
    public static double convertFromLineDistance(OLine3D line, double distance){
        // This is the inverse of convertToLineDistance: 0.25 on a line of 10 gives 2.5.
        return distance * line.getLength();
    }

    /**
     * Converts {@param distance} from a line distance (distance between 0 and 1)
     * to a metric distance.
     *
     * @param line
     * @param distance
     * @return
     */
    public static double convertFromLineDistance(OLine2D line, double distance){
        return distance * line.getLength();
    }

    /**
     * Checks if the {@param point} is on the left of the {@param line}.
     * @param line
     * @param point
     * @return
     */
    public static boolean isToLeft(OLine2D line, OPoint2D point) {
        OPoint2D startPoint = line.getPoint0();
        OPoint2D endPoint = line.getPoint1();
        // This is the 2D cross product of (end - start) and (point - start). For the line
        // (0,0)-(1,0) and the point (0,1) it is 1, so the point is to the left. Points exactly on
        // the line give 0 and return false.
        double left = (endPoint.getX() - startPoint.getX()) * (point.getY() - startPoint.getY()) -
                (endPoint.getY() - startPoint.getY()) * (point.getX() - startPoint.getX());
        if (left > 0) {
            return true;
        }
        return false;
    }


    /**
     * Add points regularly spaced on a line of coordinates.
     *
     * @return A list of {@link Coordinate}.
     */
    public static List<Coord3dDouble> generatePointsLine(List<Coord3dDouble> coordinates, double spaceBetween){

        List<Coord3dDouble> result = new ArrayList<Coord3dDouble>();
        // Null input or fewer than two coordinates yields an empty list.
        if(coordinates != null && coordinates.size() >= 2){
            result.add(coordinates.get(0));
            double donePt = 0.0;
            for(int i = 0; i < coordinates.size()-1; i++){
                OLine3D currentLine = OLine3D.fromCoordinates(coordinates.get(i),coordinates.get(i+1));
                double lineLength = currentLine.getLength();
                if(donePt + lineLength >= spaceBetween){
                    double pointDist = spaceBetween - donePt;
                    Coordinate pt = currentLine.getPoint(convertToLineDistance(currentLine, pointDist)).getCoordinate();
                    // The cast relies on getCoordinate returning a Coord3dDouble; any other type
                    // throws ClassCastException.
                    result.add((Coord3dDouble) pt);
                    // spaceBetween must be positive, otherwise this loop never ends. The strict <
                    // defers a point landing exactly on the segment end to the next segment, where
                    // it comes out at pointDist 0. For example, segments of 10 with spacing 4 give
                    // points at 4 and 8, then at 2 and 6 on the second segment.
                    while(pointDist + spaceBetween < lineLength){
                        pointDist += spaceBetween;
                        pt = currentLine.getPoint(convertToLineDistance(currentLine, pointDist)).getCoordinate();
                        result.add((Coord3dDouble) pt);
                    }

                    // donePt is the distance already walked since the last emitted point. The next
                    // segment's first point therefore falls at spaceBetween - donePt from its
                    // start.
                    donePt = lineLength - pointDist;
                }
                else{
                    donePt += lineLength;
                }
            }

            // The last input coordinate is always appended, however close it is to the last
            // generated point.
            result.add(coordinates.get(coordinates.size()-1));
        }
        return result;
    }

    /**
     *
     * @param line1 Line to check
     * @param line2 Reference line to check
     * @param threshold How to detect if both lines are parallel.
     *
     * @return true if lines are considered as parallels.
     */
    public static boolean checkParallel(OLine2D line1, OLine2D line2, double threshold) {
        Vector v1 = Vector.fromLine2D(line1);
        Vector v2 = Vector.fromLine2D(line2);
        Vector v3 = v1.crossProduct(v2);
        // The cross product magnitude is |v1|·|v2|·sin(angle), so the threshold scales with both
        // lengths and is not an angle.
        if (v3.getMagnitude()<=threshold) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if both lines are parallel, the threshold being {@param percent} of the
     * length of the shorter line.
     */
    public static boolean checkParallelPercent(OLine2D line1, OLine2D line2, double percent){
        Vector v1 = Vector.fromLine2D(line1);
        Vector v2 = Vector.fromLine2D(line2);
        Vector v3 = v1.crossProduct(v2);
        // percent is a fraction, e.g. 0.1 with a shorter length of 5 requires a magnitude under
        // 0.5. Unlike checkParallel the comparison is strict, and equal lengths use line2.
        if(line1.getLength() < line2.getLength()){
            if(v3.getMagnitude() < (percent * (line1.getLength()))){
                return true;
            }
            else{
                return false;
            }
        }
        else{
            if(v3.getMagnitude() < (percent * (line2.getLength()))){
                return true;
            }
            else{
                return false;
            }
        }
    }

    /**
     *
     * @param line1 Line to check
     * @param line2 Reference line to check
     * @param threshold How to detect if both lines are parallel.
     *
     * @return true if lines are considered as parallels.
     */
    public static boolean checkParallel(OLine3D line1, OLine3D line2, double threshold) {
        Vector v1 = new Vector(line1.getPoint0().getCoordinate(), line1.getPoint1().getCoordinate());
        Vector v2 = new Vector(line2.getPoint0().getCoordinate(), line2.getPoint1().getCoordinate());

        Vector v3 = v1.crossProduct(v2);
        if (v3.getMagnitude()<=threshold) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compute the point on {@param line}, which is the closest point to {@param point} and
     * returns a new line parallel to {@param line}, which goes through {@param point}.
     *
     * @param line 2D line
     * @param point 2D point
     * @return A new line which is parallele to {@param line} and which goes through {@param point}.
     */
    public static OLine2D getParallel(OLine2D line, OPoint2D point) {
        OPoint2D perpProjection = line.getProjectionPoint(point);
        // The offset is the point minus its projection, added to both endpoints. The result keeps
        // the original length and direction. A point already on the line gives an identical line.
        OPoint2D directionVector = new OPoint2D(point.getX()-perpProjection.getX(), point.getY()-perpProjection.getY(),true);
        OPoint2D startLine = line.getPoint0();
        OPoint2D endLine = line.getPoint1();

        OPoint2D startNewLine = new OPoint2D(startLine.getX() + directionVector.getX(),
                startLine.getY() + directionVector.getY(),true);
        OPoint2D endNewLine = new OPoint2D(endLine.getX() + directionVector.getX(),
                endLine.getY() + directionVector.getY(),true);
        return new OLine2D(startNewLine, endNewLine, true);
    }

    /**
     * Compute the point on {@param line}, which is the closest point to {@param point} and
     * returns a new line parallel to {@param line}, which goes through {@param point}.
     *
     * @param line 3D line
     * @param point 3D point
     * @return A new 3D line which is parallel to {@param line} and which goes through {@param point}.
     */
    public static OLine3D getParallel(OLine3D line, OPoint3D point){
        OPoint3D perpProjection = line.getProjectionPoint(point);
        OPoint3D directionVector = new OPoint3D(point.getX()-perpProjection.getX(), point.getY()-perpProjection.getY(),
                point.getZ()-perpProjection.getZ(), true);
        OPoint3D startLine = line.getPoint0();
        OPoint3D endLine = line.getPoint1();

        OPoint3D startNewLine = new OPoint3D(startLine.getX() + directionVector.getX(),
                startLine.getY() + directionVector.getY(), startLine.getZ() + directionVector.getZ(), true);
        OPoint3D endNewLine = new OPoint3D(endLine.getX() + directionVector.getX(),
                endLine.getY() + directionVector.getY(), endLine.getZ() + directionVector.getZ(), true);
        return new OLine3D(startNewLine, endNewLine, true);
    }

    /**
     * Check if the two {@link OLine2D} are of the same direction.
     * The two lines are referred to an origin in (0;0).
     *
     * @param line1 {@link OLine2D} Line to check
     * @param line2 {@link OLine2D} reference line to check
     *
     * @return true if both lines are in the same direction. (Vectors have the same sign).
     */
    public static boolean checkDirection(OLine2D line1, OLine2D line2) {
        Vector v1 = new Vector(line1.getPoint0().getCoordinate(), line1.getPoint1().getCoordinate());
        Vector v2 = new Vector(line2.getPoint0().getCoordinate(), line2.getPoint1().getCoordinate());

        // Normalising does not change the sign of the dot product. Because the test is >= 0,
        // perpendicular lines count as the same direction.
        v1.normalize();
        v2.normalize();

        if (v1.dotProduct(v2) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check if the two {@link OLine3D} are of the same direction.
     *
     * @param line1 {@link OLine3D} Line to check
     * @param line2 {@link OLine3D} reference line to check
     * @return true if both lines are in the same direction.
     */
    public static boolean checkDirection(OLine3D line1, OLine3D line2){
        Vector v1 = new Vector(line1.getPoint0().getCoordinate(), line1.getPoint1().getCoordinate());
        Vector v2 = new Vector(line2.getPoint0().getCoordinate(), line2.getPoint1().getCoordinate());

        v1.normalize();
        v2.normalize();

        if (v1.dotProduct(v2) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates a {@link OLine2D} defined from a rotation of the {@param origin}, using
     * a trigonometric rotation system.
     * @param origin    {@link OLine2D} to rotate
     * @param radian Radian angle.
     *
     * @return
     */
    public static OLine2D getLineRotatedBy(OLine2D origin, double radian) {
        OPoint2D originVector = origin.getDirection();
        // This is a counter-clockwise rotation: direction (1,0) with radian π/2 becomes (0,1).
        double x = (originVector.getX()*cos(radian)) - (originVector.getY()*sin(radian));
        double y = (originVector.getX()*sin(radian)) + (originVector.getY()*cos(radian));
        OPoint2D newVector = new OPoint2D(origin.getPoint0().getX() + x, origin.getPoint0().getY() + y, true);
        return new OLine2D(origin.getPoint0(), newVector, true);
    }

    /**
     * Apply a linear smoothing to the {@param coordinates}.
     * <b>{@param coordinates} must have more than 3 points to process linear smoothing</b>
     * @param coordinates Coordinates to process
     * @param minSegment Smoothing segment size
     * @param maxTolerance Maximal smoothing width
     *
     * @return A new {@link List} of {@link Coord3dDouble}, result of linear smoothing
     * process.
     */
    public static List<Coord3dDouble> linearSmoothing(List<Coord3dDouble> coordinates,
                                                      double minSegment, double maxTolerance) {
        if (coordinates == null || coordinates.isEmpty()) {
            // Null or empty input is returned as is, not as a new list.
            return coordinates;
        }

        List<Coord3dDouble> result = new ArrayList<Coord3dDouble>();
        result.add(coordinates.get(0));
        // Only indices 1 to size-3 are examined, so the second-to-last input point is never kept.
        // With three or fewer points the result is just the first and last points; with one point
        // that point appears twice.
        for (int i = 1; i < coordinates.size() - 2; i++) {
            Coord3dDouble startPtFill = result.get(result.size()-1);
            Coord3dDouble currentPoint = coordinates.get(i);
            // The test line runs from the last kept point, which may be a generated one, to the
            // next input point, so each decision depends on the earlier ones.
            OLine3D currentLine = OLine3D.fromCoordinates(startPtFill, coordinates.get(i+1));

            if (currentLine.getDistance(OPoint3D.fromCoordinate(currentPoint, true)) > maxTolerance) {
                result.add(currentPoint);
            } else if (currentLine.getLength() > minSegment) {
                // The added point lies minSegment along the test line and is not an input point.
                // When the line is no longer than minSegment, the current point is dropped.
                result.add(currentLine.getPoint(convertToLineDistance(currentLine, minSegment)).getCoordinate());
            }
        }

        result.add(coordinates.get(coordinates.size() - 1));

        return result;
    }

    /**
     * Compute the perpendicular of {@param line} at {@param point}.
     * Delegates to OLine2D.getPerpendicular(OPoint2D).
     * @param line Line to compute the perpendicular of
     * @param point Point of the perpendicular
     *
     * @return The perpendicular line.
     */
    public static OLine2D getPerpendicular(OLine2D line, OPoint2D point) {
        return line.getPerpendicular(point);
    }

    /**
     * Compute the perpendicular line of {@param line} from the projection of the point located
     * on {@param line} at the coordinate {@param lineCoordinate}.
     * @param line {@link OLine2D} to
     * @param lineCoordinate
     * @return
     */
    public static OLine2D getPerpendicular(OLine2D line, double lineCoordinate){
        // lineCoordinate is a fraction of the line length, as produced by convertToLineDistance;
        // 0.5 is the midpoint.
        return line.getPerpendicular(line.getPoint(lineCoordinate));
    }

    /**
     * Convert a {@link OLine3D} to a {@link OLine2D}.
     * @param line 3D line.
     *
     * @return
     */
    public static OLine2D to2D(OLine3D line) {
        return new OLine2D(line.getPoint0().to2D(), line.getPoint1().to2D(), true);
    }

    /**
     * Create a {@link SPath} which draw a rectangular shape around {@param coordinates}. The shape size depend
     * on the minimum and maximum constrains of the coordinate {@link List}.
     * Apply {@param cellSize} to create a regular grid on every rectangle ordinate.
     * Finally retrieve the closest coordinates of {@param coordinates} to the grid points
     * and create the path on it.
     * @param coordinates Coordinate {@link List}
     * @param cellSize Grid interval
     *
     * @return A new {@link SPath} around {@param coordinates}.
     */
    public static SPath getEnclosingPath(List<Coord3dDouble> coordinates, double cellSize) {
        SpatialBounds bounds = PointsUtils.getBounds(coordinates);
        List<OPoint2D> inputCoordinates = new ArrayList<OPoint2D>();
        double minX = bounds.getMinX();
        double maxX = bounds.getMaxX();
        double minY = bounds.getMinY();
        double maxY = bounds.getMaxY();

        // The edges are walked bottom, right, top, left, so the samples form one closed loop
        // around the bounds. Corners can be sampled twice.
        OLine2D base = new OLine2D(new OPoint2D(minX, minY, true), new OPoint2D(maxX, minY, true), true);
        double delta = convertToLineDistance(base, cellSize);
        // delta is cellSize as a fraction of the edge length: an edge of 10 with cellSize 2.5
        // samples at 0, 0.25, ..., 1. Accumulated rounding can skip the final 1. A zero-length
        // edge gives an infinite delta and a single sample. A cellSize of zero never ends the
        // loop.
        for (double i = 0; i <= 1; i+=delta) {
            inputCoordinates.add(base.getPoint(i));
        }

        base = new OLine2D(new OPoint2D(maxX, minY, true), new OPoint2D(maxX, maxY, true), true);
        delta = convertToLineDistance(base, cellSize);
        for (double i = 0; i <= 1; i+=delta) {
            inputCoordinates.add(base.getPoint(i));
        }

        base = new OLine2D(new OPoint2D(maxX, maxY, true), new OPoint2D(minX, maxY, true), true);
        delta = convertToLineDistance(base, cellSize);
        for (double i = 0; i <= 1; i+=delta) {
            inputCoordinates.add(base.getPoint(i));
        }

        base = new OLine2D(new OPoint2D(minX, maxY, true), new OPoint2D(minX, minY, true), true);
        delta = convertToLineDistance(base, cellSize);
        for (double i = 0; i <= 1; i+=delta) {
            inputCoordinates.add(base.getPoint(i));
        }

        Coord2dDouble[] resultCoordinates = new Coord2dDouble[inputCoordinates.size()];

        for (int i = 0; i < inputCoordinates.size();i++) {
            OPoint2D gridCoord = inputCoordinates.get(i);

            // Each grid sample snaps to an input coordinate, so the same coordinate can appear
            // several times in the path.
            resultCoordinates[i] = findNearestCoordinate(gridCoord, coordinates);
        }

        // All vertices get the centre elevation of the bounds.
        return setElevation(SPath.fromPart(SPart.fromCoordinates(resultCoordinates, true)), bounds.getCenterZ());
    }

    /**
     * Find the nearest coordinate to {@param gridCoord} in {@param coordinates}, using a brute force search.
     *
     * @param gridCoord
     * @param coordinates
     * @return The closest {@link Coordinate} to {@param gridCoord} from {@param coordinates}.
     */
    private static Coord2dDouble findNearestCoordinate(OPoint2D gridCoord, List<Coord3dDouble> coordinates) {
        Coord3dDouble currentCoord = null;
        double currentDist = 0;

        for (Coord3dDouble candidate : coordinates) {
            OPoint2D candidatePoint = OPoint2D.fromCoordinate(candidate, true);
            double candidateDist = gridCoord.getDistance(candidatePoint);
            // The first candidate is always accepted. With the strict <, ties keep the earliest
            // coordinate in the list.
            if (currentCoord == null || candidateDist < currentDist) {
                currentDist = candidateDist;
                currentCoord = candidate;
            }
        }

        return Coord2dDouble.fromCoordinate(currentCoord);
    }

    /**
     * Move the {@param inputLine} to the {@param outputElevation}, without changing the input parameters.
     * @param inputLine Line to move
     * @param outputElevation Elevation of the output line.
     *
     * @return A new {@link SPath}.
     */
    private static SPath setElevation(SPath inputLine, double outputElevation) {
        Coordinate[] newCoordinates = new Coordinate[inputLine.getCoordinateCount()];
        for (int i = 0; i < newCoordinates.length; i++) {
            Coordinate current = inputLine.getCoordinate(i);
            // Only X and Y are kept from each vertex; the input path is left unchanged.
            newCoordinates[i] = new Coord3dDouble(current.getX(), current.getY(), outputElevation);
        }
        return SPath.fromPart(SPart.fromCoordinates(newCoordinates, true));
    }


    /**
     * Create a line from its {@param origin} along which it is defined and its rotation
     * angle {@param rotationAngle}.
     * @param origin
     * @param rotationAngle
     * @return
     */
    public static OLine2D getLineFromAngle(Coord3dDouble origin, double rotationAngle){
        // rotationAngle is in degrees, and the second point is at unit distance from origin. 90
        // gives an end point at (x, y+1).
        double y2 = origin.getY() + sin(Math.toRadians(rotationAngle));
        double x2 = origin.getX() + cos(Math.toRadians(rotationAngle));
        return OLine2D.fromCoordinates(origin,new Coord2dDouble(x2, y2));
    }
}
