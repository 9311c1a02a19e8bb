/*
 * Fits a template projection, a closed SPath, onto detected 2D points by trying translations and
 * rotations and scoring each candidate by how many points fall inside or outside the path. It also
 * provides the geometry helpers those searches use, plus point-cloud filters. adjustProjection
 * walks a grid of x/y shifts and hands each shifted path to findBestRotation, and both score with
 * countPointsInside; rotateToInclude only rotates and scores with countPointsOutside. Every
 * rotation here translates the pivot to the origin, rotates, and translates back.
 * getClusterNeighborhood grows a set of intensity-filtered cloud points outward from a cluster by
 * proximity, and returns null when the detector monitor reports stop or cancel.
 */
package com.torvibex.app.ext.feature_detection.template2D;

import com.torvibex.app.ext.feature_detection.math_tools.Points2D;
import com.torvibex.app.ext.feature_detection.math_tools.Rotations;
import com.torvibex.app.ext.feature_detection.math_tools.Vector;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields; every method is static and works only on its arguments and the detector objects
 * passed in.
 */
public class ProjectionUtils {

    /**
     * Rotates the projection around its center, first in positive and then in negative direction,
     * as long as fewer detected points lie outside of it.
     * @param templateProjection projection to rotate
     * @param detectedPoints points that should be inside the projection
     * @param angleStep rotation step in degrees
     * @param maxAngle maximal rotation in degrees
     * @return the best rotated projection, or the provided one if no rotation improved the fit
     */
    protected static TemplateProjection rotateToInclude(
            TemplateProjection templateProjection,
            List<Coord2dDouble> detectedPoints, double angleStep, double maxAngle) {
        // Every candidate below is rotated from this original path, so each loop angle is an
        // absolute offset from the input, not a cumulative one.
        SPath projectionPath = templateProjection.getSPath();
        List<Coord2dDouble> notInside = new ArrayList<>();
        for (Coord2dDouble c : detectedPoints) {
            if (!projectionPath.contains(c.getX(), c.getY())) {
                notInside.add(c);
            }
        }
        int curOutside = 0;
        // The score to beat is the number of points outside; a count of zero returns the very same
        // projection instance.
        if ((curOutside = countPointsOutside(projectionPath, detectedPoints)) == 0) {
            return templateProjection;
        }
        
        // Degrees are converted once, because rotatePathAroundCenter takes radians.
        double angleStepRad = Math.toRadians(angleStep);
        double maxAngleRad = Math.toRadians(maxAngle);
        SPath bestPath = null;
        double curAngle = angleStepRad;
        // Greedy positive sweep that stops at the first step that does not strictly lower the
        // outside count; a tie also stops it. Example: angleStep 2, maxAngle 6, outside counts 5
        // at 0°, 3 at 2° and 3 at 4° leave 2° as best and stop at 4°.
        while(curAngle <= maxAngleRad) {
            SPath curPath = rotatePathAroundCenter(projectionPath, curAngle);
            int curOut = countPointsOutside(curPath, detectedPoints);
            if (curOut < curOutside) {
                curOutside = curOut;
                bestPath = curPath;
            } else {
                break;
            }
            curAngle += angleStepRad;
        }
        // The negative sweep compares against the best count from the positive sweep, so a
        // negative angle wins only if it beats that result; bestPath holds the last strict
        // improvement.
        curAngle = angleStepRad * -1;
        while(curAngle >= (maxAngleRad * -1)) {
            SPath curPath = rotatePathAroundCenter(projectionPath, curAngle);
            int curOut = countPointsOutside(curPath, detectedPoints);
            if(curOut < curOutside) {
                curOutside = curOut;
                bestPath = curPath;
            } else {
                break;
            }
            curAngle -= angleStepRad;
        }
        // A null bestPath means no angle strictly helped; otherwise a new projection keeps the
        // original reference template ID.
        if(bestPath == null) {
            return templateProjection;
        } else {
            return new TemplateProjection(bestPath, templateProjection.getReferenceTemplateID());
        }
    }
    
    /**
     * Counts points for which the path's (x, y) contains test is false; this is the cost that
     * rotateToInclude minimises.
     */
    private static int countPointsOutside(SPath sPath, List<Coord2dDouble> coords) {
        int out = 0;
        if(sPath == null) {
            System.out.println(" path == null");
        }
        for(Coord2dDouble c : coords) {
            if (!sPath.contains(c.getX(), c.getY())) {
                out++;
            }
        }
        return out;
    }

    /**
     *
     * @param path
     * @param vector
     * @return SPath translated in accordance to provided vector
     */
    protected static SPath pathShift(SPath path, Vector vector) {
        // Works on a coordinate array: the path is flattened by Utils, every coordinate is
        // translated by the vector, and the path is rebuilt.
        Coord2dDouble[] coords = Utils.getCoordinatesSPath(path);
        coords = Vector.translateCoordinates(coords, vector);
        return Utils.getSPath(coords);
    }

    /**
     * Shifts the projection in X and Y directions and checks rotations of each shifted path,
     * keeping the path that contains the most detected points.
     * @param templateProjection projection to adjust
     * @param detectedPoints points that should be inside the projection
     * @param detector provides the step and angle parameters and should be checked for the monitor status
     * @return the adjusted projection
     */
    protected static TemplateProjection adjustProjection(TemplateProjection templateProjection, List<Coord2dDouble> detectedPoints, Template2DDetector detector){
        SPath path = templateProjection.getSPath();
        
        SPath bestFitSPath = path;
        // The baseline is the unshifted, unrotated path; a candidate replaces the best only with
        // strictly more points inside.
        int bestTotalFit = countPointsInside(path, detectedPoints);
        int curTotalFit = 0;
        // One step size serves both axes; the angle step and maximum stay in degrees because
        // findBestRotation converts them itself.
        double stepXY = detector.params._stepXY;
        double stepAngle = detector.params._stepAngle;
        double maxAngle = detector.params._maxAngle;
        

        //Initial over and undershift to see the dynamic of the fit
        SPath shiftedSPath, newPath;
        // Negative x pass: with stepXY 0.25, i takes -0.25, -0.5 and -0.75, because the loop needs
        // i > -1.0. The monitor is checked only once per outer step.
        for (double i = stepXY * -1; i > -1.0 && !detector.monitorStopOrCancel(); i -= stepXY) {
            // The outer step shifts bestFitSPath, which may already be shifted and rotated, so
            // these x offsets build on the latest best path.
            shiftedSPath = pathShift(bestFitSPath, new Vector(i, 0));
            newPath = findBestRotation(shiftedSPath, detectedPoints, stepAngle, maxAngle);
            curTotalFit = countPointsInside(newPath, detectedPoints);
            // Stops at the first strictly worse fit; an equal fit continues without replacing the
            // best.
            if (curTotalFit < bestTotalFit) {
                break;
            } else if (curTotalFit > bestTotalFit) {
                bestTotalFit = curTotalFit;
                bestFitSPath = newPath;
            }
            // The inner y loops shift the unmodified input path by (i, j), so these candidates are
            // absolute offsets from the start. Negative y is tried first, then positive y, and
            // each loop breaks on its own first worse score.
            for (double j = stepXY * -1; j > -1.0; j -= stepXY) {
                shiftedSPath = pathShift(path, new Vector(i, j));
                newPath = findBestRotation(shiftedSPath, detectedPoints, stepAngle, maxAngle);
                curTotalFit = countPointsInside(newPath, detectedPoints);
                if (curTotalFit < bestTotalFit) {
                    break;
                } else if (curTotalFit > bestTotalFit) {
                    bestTotalFit = curTotalFit;
                    bestFitSPath = newPath;
                }
            }
            for (double k = stepXY; k < 1.0; k += stepXY) {
                shiftedSPath = pathShift(path, new Vector(i, k));
                newPath = findBestRotation(shiftedSPath, detectedPoints, stepAngle, maxAngle);
                curTotalFit = countPointsInside(newPath, detectedPoints);
                if (curTotalFit < bestTotalFit) {
                    break;
                } else if (curTotalFit > bestTotalFit) {
                    bestTotalFit = curTotalFit;
                    bestFitSPath = newPath;
                }
            }
        }
        // Positive x pass, identical in structure, starting from whatever bestFitSPath the
        // negative pass left behind.
        for (double i = stepXY; i < 1.0 && !detector.monitorStopOrCancel(); i += stepXY) {
            shiftedSPath = pathShift(bestFitSPath, new Vector(i, 0));
            newPath = findBestRotation(shiftedSPath, detectedPoints, stepAngle, maxAngle);
            curTotalFit = countPointsInside(newPath, detectedPoints);
            if (curTotalFit < bestTotalFit) {
                break;
            } else if (curTotalFit > bestTotalFit) {
                bestTotalFit = curTotalFit;
                bestFitSPath = newPath;
            }
            for (double j = stepXY * -1; j > -1.0; j -= stepXY) {
                shiftedSPath = pathShift(path, new Vector(i, j));
                newPath = findBestRotation(shiftedSPath, detectedPoints, stepAngle, maxAngle);
                curTotalFit = countPointsInside(newPath, detectedPoints);
                if (curTotalFit < bestTotalFit) {
                    break;
                } else if (curTotalFit > bestTotalFit) {
                    bestTotalFit = curTotalFit;
                    bestFitSPath = newPath;
                }
            }
            for (double k = stepXY; k < 1.0; k += stepXY) {
                shiftedSPath = pathShift(path, new Vector(i, k));
                newPath = findBestRotation(shiftedSPath, detectedPoints, stepAngle, maxAngle);
                curTotalFit = countPointsInside(newPath, detectedPoints);
                if (curTotalFit < bestTotalFit) {
                    break;
                } else if (curTotalFit > bestTotalFit) {
                    bestTotalFit = curTotalFit;
                    bestFitSPath = newPath;
                }
            }
        }
        // Wraps the winner with the original reference template ID; when nothing improved, the
        // input path is wrapped again.
        templateProjection = new TemplateProjection(bestFitSPath, templateProjection.getReferenceTemplateID());
        return templateProjection;
    }
    
    private static SPath findBestRotation(SPath path, 
            List<Coord2dDouble> detectedPoints, double stepAngle, double maxAngle){
        // Angles here are in degrees. The first loop starts at 0°, so its first candidate is the
        // path rebuilt unrotated, which scores equal and is therefore not kept.
        SPath bestFitSPath = null;
        int curFit = countPointsInside(path, detectedPoints);
        double curAngle = 0;
        SPath curSPathMore = null;
        int curFitMore = 0;
        while(curAngle < maxAngle){
            curSPathMore = rotatePathAroundCenter(path, Math.toRadians(curAngle));
            curAngle += stepAngle;
            curFitMore = countPointsInside(curSPathMore, detectedPoints);
            // Stops on a strictly lower count; equal counts keep sweeping without replacing the
            // best, so a plateau can be crossed up to maxAngle.
            if(curFitMore < curFit){
                break;
            } else if(curFitMore > curFit){
                bestFitSPath = curSPathMore;
                curFit = curFitMore;
            }
        }
        
        // The negative sweep starts at one step because 0° was already tried, and it must beat
        // curFit as raised by the positive sweep.
        curAngle = stepAngle;
        SPath curSPathLess = null;
        int curFitLess = 0;
        while(curAngle < maxAngle){
            curSPathLess = rotatePathAroundCenter(path, -1 * Math.toRadians(curAngle));
            curAngle += stepAngle;
            curFitLess = countPointsInside(curSPathLess, detectedPoints);
            if(curFitLess < curFit){
                break;
            } else if(curFitLess > curFit){
                bestFitSPath = curSPathLess;
                curFit = curFitLess;
            }
        }
        // A null best means no rotation strictly increased the count, so the caller gets the same
        // path object back.
        if(bestFitSPath == null){
            return path;
        }
        return bestFitSPath;
    }
    
    /**
     * Benefit score used by adjustProjection and findBestRotation: the number of points the path
     * contains.
     */
    private static int countPointsInside(SPath projectionPath, 
            List<Coord2dDouble> points) {
        int inside = 0;
        for (Coord2dDouble coord : points) {
            if (containsCoordinate(projectionPath, coord)) {
                inside++;
            }
        }
        return inside;
    }
    
    private static boolean containsCoordinate(SPath projectionPath, Coordinate coordinate){
        // Uses the Point2D overload of contains, while countPointsOutside and getPointsWithin use
        // the (x, y) overload.
        return projectionPath.contains(new Point2D.Double(coordinate.getX(), coordinate.getY()));
    }

    /**
     *
     * @param path0
     * @param path1
     *
     * @return Vector from the first/context coordinate of path0 to the first/context coordinate of path1
     */
    protected static Vector getVector(SPath path0, SPath path1) {
        // Only the x and y of path0's first coordinate are used, with z set to 0, while path1's z
        // is kept, so the vector's z equals path1's first z.
        Coord3dDouble coord0 = new Coord3dDouble(path0.getCoordinate(0).getX(),
                path0.getCoordinate(0).getY(), 0);
        Coordinate coord1 = path1.getCoordinate(0);
        return Vector.fromCoords3D(coord0,
                new Coord3dDouble(coord1.getX(), coord1.getY(), coord1.getZ()));
    }

    /**
     * Rotates the path around the center of its bounds.
     * @param path
     * @param angle in radians
     * @return rotated SPath
     */
    private static SPath rotatePathAroundCenter(SPath path, double angle){
        // Pivots on the centre of the bounding box rather than the vertex average; the sign
        // convention of the angle is that of Rotations.rotateCoordinates2D.
        Coord2dDouble centerCoord = new Coord2dDouble(
                path.getBounds().getCenterX(), path.getBounds().getCenterY());
        Vector vector = new Vector(centerCoord.getX(), centerCoord.getY());
        Vector reverseVector = new Vector(-1 * vector.getX(),
                -1 * vector.getY());
        Coord2dDouble[] points = Utils.getCoordinatesSPath(path);
        points = Vector.translateCoordinates(points, reverseVector);
        points = Rotations.rotateCoordinates2D(points, angle);
        points = Vector.translateCoordinates(points, vector);
        SPath newPath = Utils.getSPath(points);
        return newPath;
    }

    /**
     *
     * @param path
     * @param context
     * @param angle
     *
     * @return rotate SPath
     */
    protected static SPath pathRotate(SPath path, Coord2dDouble context, double angle) {
        // Same translate, rotate, translate-back sequence as rotatePathAroundCenter, but the
        // caller picks the pivot.
        Vector vector = new Vector(context.getX(), context.getY());
        Vector reverseVector = new Vector(-1 * vector.getX(), -1 * vector.getY());
        Coord2dDouble[] points = Utils.getCoordinatesSPath(path);
        points = Vector.translateCoordinates(points, reverseVector);
        points = Rotations.rotateCoordinates2D(points, angle);
        points = Vector.translateCoordinates(points, vector);
        return Utils.getSPath(points);
    }

    /**
     *
     * @param path1
     * @param path2
     * @param context for rotation
     * @return angle that rotates path1 around the context onto path2
     */
    protected static double getRotationAngle(SPath path1, SPath path2, Coord2dDouble context) {
        // Coordinates are paired by index up to path1's count, so path2 needs at least that many
        // coordinates.
        int path1Count = path1.getCoordinateCount();
        // Compared with the distance summed over all pairs, not with a per-point distance.
        double threshold = 0.05;
        Coord2dDouble[] points1 = new Coord2dDouble[path1Count];
        Coord2dDouble[] points2 = new Coord2dDouble[path1Count];
        for(int i = 0; i < path1Count; i++) {
            points1[i] = new Coord2dDouble(
                    path1.getCoordinate(i).getX(), path1.getCoordinate(i).getY());
            points2[i] = new Coord2dDouble(
                    path2.getCoordinate(i).getX(), path2.getCoordinate(i).getY());
        }

        double distBetweenPaths = 0;
        Coord2dDouble coord1, coord2;
        Double bestAngle = null;
        Double bestAngleFit = 0.0;
        // Each vertex pair gives a candidate angle at the context. Vertices within 0.001 of the
        // context are skipped because they give no usable angle.
        for(int i = 0; i < points1.length; i++) {
            if(CoordinateUtils.distance2D(points1[i], context) < 0.001) {
                continue;
            }
            coord1 = points1[i];
            coord2 = points2[i];
            double angle =
                    Points2D.calculateAngle(OPoint2D.fromCoordinate(coord1, false),
                    OPoint2D.fromCoordinate(context, false),
                    OPoint2D.fromCoordinate(coord2, false));
            // First tries the angle as computed and returns at once if path1 then lands within the
            // threshold of path2.
            Coord2dDouble[] rotatedPoints1 = rotateCoordinates(points1, context, angle);
            distBetweenPaths = 0;
            for(int j = 0; j < rotatedPoints1.length; j++) {
                distBetweenPaths += CoordinateUtils.distance2D(rotatedPoints1[j], points2[j]);
            }
            if(distBetweenPaths < threshold) {
                return angle;
            }
            // Then tries the negated angle. bestAngle records only these negated trials, keeping
            // the one with the lowest summed distance.
            rotatedPoints1 = rotateCoordinates(points1, context, angle * -1);
            distBetweenPaths = 0;
            for(int j = 0; j < rotatedPoints1.length; j++) {
                distBetweenPaths += CoordinateUtils.distance2D(rotatedPoints1[j], points2[j]);
            }
            if(bestAngle == null || distBetweenPaths < bestAngleFit) {
                bestAngleFit = distBetweenPaths;
                bestAngle = angle * -1;
                if(bestAngleFit < threshold) {
                    return bestAngle;
                }
            }
            if(distBetweenPaths < threshold) {
                return angle;
            }
        }
        // Returns the best negated angle when no candidate reaches the threshold. If every vertex
        // lies near the context, bestAngle stays null, and unboxing it to double throws
        // NullPointerException.
        return bestAngle;
    }

    /**
     *
     * @param coords
     * @param context
     * @param angle
     * @return rotated coordinates along provided context
     */
    protected static Coord2dDouble[] rotateCoordinates(Coord2dDouble[] coords, Coord2dDouble context, double angle){
        // Null in gives null out; otherwise a new array is filled, and the input coordinates are
        // not modified by this loop.
        if(coords == null) {
            return null;
        }
        Vector reverseVector = new Vector(-1 * context.getX(), -1 * context.getY());
        Vector vector = new Vector(context.getX(), context.getY());
        Coord2dDouble[] newCoords = new Coord2dDouble[coords.length];
        for(int i = 0; i < coords.length; i++) {
            newCoords[i] = translateCoordinate(coords[i], reverseVector);
            newCoords[i] = Rotations.rotateCoordinates2D(newCoords[i], angle);
            newCoords[i] = translateCoordinate(newCoords[i], vector);
        }
        return newCoords;
    }
    
    /**
     * Always builds a new coordinate and ignores any z.
     */
    private static Coord2dDouble translateCoordinate(Coord2dDouble coord, Vector vector){
        return new Coord2dDouble(coord.getX() + vector.getX(), coord.getY() + vector.getY());
    }

    /**
     *
     * @param coords
     * @param vector for translation
     * @return translated coordinates
     */
    protected static Coord2dDouble[] translateCoordinates(Coord2dDouble[] coords, Vector vector){
        // Null in gives null out; each element is translated into a fresh array of the same
        // length.
        if(coords == null) {
            return null;
        }
        Coord2dDouble[] newCoords = new Coord2dDouble[coords.length];
        for(int i = 0; i < coords.length; i++) {
                newCoords[i] = translateCoordinate(coords[i], vector);
        }
        return newCoords;
    }

    /**
     * Both endpoints move by the same vector, so the direction and length of the line are
     * unchanged.
     */
    protected static OLine2D translateLine(OLine2D line, Vector vector) {
        Coord2dDouble c1 = line.getPoint0().getCoordinate();
        c1 = translateCoordinate(c1, vector);
        Coord2dDouble c2 = line.getPoint1().getCoordinate();
        c2 = translateCoordinate(c2, vector);
        return OLine2D.fromCoordinates(c1, c2);
    }

    /**
     * The endpoints go through rotateCoordinates as a two-element array, which keeps their order
     * and therefore the line's direction.
     */
    protected static OLine2D rotateLine(OLine2D line, Coord2dDouble context, double angle) {
        Coord2dDouble[]coord = new Coord2dDouble[] {line.getPoint0().getCoordinate(),
            line.getPoint1().getCoordinate()};
        coord = rotateCoordinates(coord, context, angle);
        return OLine2D.fromCoordinates(coord[0], coord[1]);
    }

    /**
     * Never returns null: null or empty input yields an empty list. Only x and y are tested, so z
     * is ignored.
     */
    protected static List<CloudPoint> getPointsWithin(SPath path, List<CloudPoint> points) {
        List<CloudPoint> result = new ArrayList<>();
        if(path == null || points == null || points.isEmpty()) {
            return result;
        }
        for(CloudPoint p : points) {
            if(path.contains(p.getX(), p.getY())) {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * The threshold is inclusive; the list must not be null.
     */
    protected static int getNumHighIntensityPoints(List<CloudPoint> points, double intensityThresh) {
        int count = 0;
        for(CloudPoint cp : points) {
            if(cp.getIntensity() >= intensityThresh) {
                count++;
            }
        }
        return count;
    }

    /**
     * Maps line.getAngle() into the range 0 to 2π with a quarter-turn offset and flipped
     * quadrants. Examples: π/4 gives 7π/4, 3π/4 gives π/4, -π/4 gives 5π/4, and -3π/4 gives 3π/4.
     * Exactly 0, π/2 and -π/2 match no branch and return 0.
     */
    protected static double calculateRotationFromNorth(OLine2D line) {
        double angle = line.getAngle();
        if(angle > 0 && angle < Math.PI / 2) {
            return angle + 3 * (Math.PI / 2);
        } else if(angle > 0 && angle > Math.PI / 2) {
            return angle - Math.PI / 2;
        } else if(angle < 0 && Math.abs(angle) < Math.PI / 2) {
            return Math.PI + Math.abs(angle);
        } else if(angle < 0 && Math.abs(angle) > Math.PI / 2) {
            return Math.PI / 2 + (Math.PI / 2 - (Math.abs(angle) - Math.PI / 2));
        }
        return 0;
    }

    /**
     * Returns 0 for null or empty input instead of dividing by zero.
     */
    protected static double getAverageIntensity(List<CloudPoint> points) {
        if(points == null || points.isEmpty()) {
            return 0;
        }
        double sum = 0;
        for(CloudPoint point : points) {
            sum += point.getIntensity();
        }
        return sum / (1.0 * points.size());
    }

    /**
     * Although we get as Coord3D clusterPoints we work only in 2D
     * @param clusterPoints
     * @param center3D
     * @param detector
     * @return neighborhood points connected to the provided cluster, or null if the monitor was stopped
     */
    protected static List<Coord2dDouble> getClusterNeighborhood(List<Coord3dDouble> clusterPoints,
            Coord3dDouble center3D, Detector detector) {
        // The ground thickness is passed as the last argument when the search box is built; the
        // box side is the largest getMaxSize over all templates, or 0 when the template list is
        // null.
        double margin = detector.detector.params._groundThickness;
        List<ReferenceTemplate> allTemplates = detector.getTemplates();
        double boundsSize = 0;
        if(allTemplates == null) {
            boundsSize = 0;
        } else {
            double tempBS = 0;
            for(ReferenceTemplate t : allTemplates) {
                if((tempBS = t.getMaxSize()) > boundsSize) {
                    boundsSize = tempBS;
                }
            }
        }
        SpatialBounds dataSpatialBounds = new SpatialBounds();
        for(Coord3dDouble cp : clusterPoints) {
            dataSpatialBounds.addCoordinate(cp);
        }
        // The search square is centred on the 2D centre of the cluster's bounding box, not on
        // center3D, which only goes to Utils.getNeighborhood.
        Coord2dDouble center2D = dataSpatialBounds.getCenter2D();
        SpatialBounds area = SpatialBounds.fromCoordinate(center2D, 0.5 * boundsSize, 0.5 * boundsSize, margin);
        List<CloudPoint> allPoints = Utils.getNeighborhood(area, center3D, detector.detector);
        List<Coord2dDouble> relevantPoints = new ArrayList<>();
        // Only points at or above the minimum intensity are kept, flattened to 2D.
        int intensityThresh = detector.detector.params._intensityMin;
        for(CloudPoint cp : allPoints) {
            if(detector.detector.monitorStopOrCancel()) {
                break;
            }
            if(cp.getIntensity() >= intensityThresh) {
                relevantPoints.add(new Coord2dDouble(cp.getX(), cp.getY()));
            }
        }
        // A stop during filtering returns null rather than a partial list.
        if(detector.detector.monitorStopOrCancel()) {
            return null;
        }
        // neighboursPoints is the pool still unassigned, relevantNeighbourhood is the result, and
        // the buffer holds the points accepted in the current round.
        List<Coord2dDouble> neighboursPoints = new ArrayList<>(relevantPoints);
        List<Coord2dDouble> relevantNeighbourhood = new ArrayList<>();
        List<Coord2dDouble> neighbourPointsBuffer = new ArrayList<>();
        double connectionDistance = detector.detector.params._proxDistance;
        //traverse all relevantPoints. check if they are less than connectionDistance away from clusterPoints
        neighbourPointsBuffer.add(center2D); //seed so that the loop runs at least once
        // Breadth-wise growth. The first round accepts pool points within connectionDistance of
        // any cluster point; later rounds accept points within connectionDistance of any already
        // accepted point. It ends when a round accepts nothing.
        while(!neighbourPointsBuffer.isEmpty()) {
            if(detector.detector.monitorStopOrCancel()) {
                return null;
            }
            neighbourPointsBuffer = new ArrayList<>();
            // The branch depends on whether anything is accepted yet; if the first round finds
            // nothing, the loop ends with an empty list.
            if(relevantNeighbourhood.isEmpty()) {
                List<Coord2dDouble> relevantNearbyPoints = new ArrayList<>();
                for(Coord2dDouble rp : neighboursPoints) {
                    if(area.contains2D(rp)) {
                        relevantNearbyPoints.add(rp);
                    }
                }
                for(Coord2dDouble rp : relevantNearbyPoints) {
                    for(Coord3dDouble cp : clusterPoints) {
                        if(CoordinateUtils.distance2D(rp, cp) <= connectionDistance) {
                            neighbourPointsBuffer.add(rp);
                            break;
                        }
                    }
                }
            } else {
                //enlarge area
                area.extendMargin(connectionDistance, false);
                List<Coord2dDouble> relevantNearbyPoints = new ArrayList<>();
                for(Coord2dDouble rp : neighboursPoints) {
                    if(area.contains2D(rp)) {
                        relevantNearbyPoints.add(rp);
                    }
                }
                for(Coord2dDouble rp : relevantNearbyPoints) {
                    for(Coord2dDouble neighb : relevantNeighbourhood) {
                        if(CoordinateUtils.distance2D(rp, neighb) <= connectionDistance) {
                            neighbourPointsBuffer.add(rp);
                            break;
                        }
                    }
                }
            }
            if(!neighbourPointsBuffer.isEmpty()) {
                // Accepted points leave the pool, so none is added twice; the pool shrinks on
                // every non-empty round, which bounds the number of rounds.
                neighboursPoints.removeAll(neighbourPointsBuffer);
                relevantNeighbourhood.addAll(neighbourPointsBuffer);
            }
        }
        return relevantNeighbourhood;
    }

}
