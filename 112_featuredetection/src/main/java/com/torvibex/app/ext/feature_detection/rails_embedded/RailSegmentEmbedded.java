/*
 * Detects a pair of rails set into the ground from one cell of 3D points and stores them as two
 * track lines, plus three edge lines per rail (outside, middle, inside). detectRailSegment0 starts
 * from the cell corners alone and slides the two lines across the track to maximise the height
 * contrast between each rail and its surroundings. detectRailSegment and fitToDistance start from
 * a previous segment and cut the cell with two vertical planes through its corners, then fit each
 * rail in plane coordinates, where a coordinate's Y serves as height. In those planes a rail sits
 * where the ground beside it stands highest above the lowest point over it; clustering the nearby
 * points then yields its edge points. The constructor fills start, middle and end rail coordinates
 * from the points, but only the two detect methods set the edge lines, so the representation
 * getters return null for segments built any other way.
 */
package com.torvibex.app.ext.feature_detection.rails_embedded;

import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
import com.torvibex.app.ext.feature_detection.math_tools.Vector;
import com.torvibex.app.ext.feature_detection.rails.ParamsDefinition;
import com.torvibex.app.ext.feature_detection.rails.Utils;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class defines a rail segment
 */
public class RailSegmentEmbedded{

    /** first rail track */
    private OLine3D leftTrack;

    /** second rail track */
    private OLine3D rightTrack;

    /** angle */
    private double angle;

    /**
     * Highest-Z samples near the start, middle and end of whichever track lies left of the centre
     * line; stays null when initRailCoords finds no point near the left middle sample.
     */
    private Coord3dDouble[] leftRailCoords;

    /**
     * Counterpart of leftRailCoords for the track right of the centre line, always assigned in the
     * same step.
     */
    private Coord3dDouble[] rightRailCoords;

    //outside, middle and inside line
    private OLine3D[] leftRepresentationLines;

    /**
     * Filled in reverse of the left array: index 0 joins the max-X edge points of the two plane
     * cross-sections, index 2 the min-X ones, index 1 the middle points.
     */
    private OLine3D[] rightRepresentationLines;
    
    /**
     * Constructor
     * @param leftRail track
     * @param rightRail track
     * @param angle
     * @param coords coordinates
     * @param trackWidth
     */
    public RailSegmentEmbedded(OLine3D leftRail, OLine3D rightRail, double angle, List<Coord3dDouble> coords, double trackWidth){
        // The tracks must be assigned before initRailCoords, which reads them through getDirection
        // and its sample points; every constructor call in this class passes 0 for angle.
        this.leftTrack = leftRail;
        this.rightTrack = rightRail;
        this.angle = angle;
        initRailCoords(coords, trackWidth);
    }

    protected OLine3D getLeftTrack(){
        return leftTrack;
    }

    protected OLine3D getRightTrack(){
        return rightTrack;
    }

    /**
     * Stored in the order outside, middle, inside that the representation getters read as indexes
     * 0, 1 and 2.
     */
    private void setLeftRepresentationLines(OLine3D outside, OLine3D middle, OLine3D inside){
        leftRepresentationLines = new OLine3D[]{outside, middle, inside};
    }

    private void setRightRepresentationLines(OLine3D outside, OLine3D middle, OLine3D inside){
        rightRepresentationLines = new OLine3D[]{outside, middle, inside};
    }

    /**
     * Get a representation coordinate
     */
    protected Coord3dDouble getLeftTrackRepresentationPoint(double percent, String type) {
        // Returns null until a detect method has set the edge lines; OUTSIDE picks index 0, INSIDE
        // index 2, and any other type the middle line. percent goes straight to getPoint, where
        // 0.5 gives a midpoint elsewhere in this class, so values outside 0 to 1 reach it
        // unchanged.
        if (leftRepresentationLines == null) return null;
        if (Strings.areEqual(type, ParamsDefinition.SELECTION_TRACK_POINT_OUTSIDE)) {
            return leftRepresentationLines[0].getPoint(percent).getCoordinate();
        } else if (Strings.areEqual(type, ParamsDefinition.SELECTION_TRACK_POINT_INSIDE)) {
            return leftRepresentationLines[2].getPoint(percent).getCoordinate();
        } else {
            return leftRepresentationLines[1].getPoint(percent).getCoordinate();
        }
    }

    /**
     * Get a representation coordinate
     */
    protected Coord3dDouble getRightTrackRepresentationPoint(double percent, String type) {
        // Same selection as for the left rail, but the right array is stored reversed, so OUTSIDE
        // here reads the line built from the max-X edge points.
        if (rightRepresentationLines == null) return null;
        if (Strings.areEqual(type, ParamsDefinition.SELECTION_TRACK_POINT_OUTSIDE)) {
            return rightRepresentationLines[0].getPoint(percent).getCoordinate();
        } else if (Strings.areEqual(type, ParamsDefinition.SELECTION_TRACK_POINT_INSIDE)) {
            return rightRepresentationLines[2].getPoint(percent).getCoordinate();
        } else {
            return rightRepresentationLines[1].getPoint(percent).getCoordinate();
        }
    }

    /**
     * Detect a rail segment embedded in the ground
     * @param coords input coordinates
     * @param corners corners of the cell
     * @return rail segment embedded
     */
    protected static RailSegmentEmbedded detectRailSegment0(List<Coord3dDouble> coords, Coord3dDouble[] corners, RailDetector rd) {

        // A null distance skips the narrowing step; any other value is the target spacing between
        // the two first lines.
        Double hardcodedDistance = rd.params._distanceTracks;

        double searchRadius = rd.params._railTrackWidth;

        double reposStep = rd.params._repos_tracks_step;
        double reposStepMax = rd.params._repos_tracks_step_max;

        double epsilonPlane = rd.params._trackThickness;
        double dbscanDistance = rd.params._trackProxDist;

        OLine3D[] lines3d = UtilsEmbedded.createFirstLines(corners);

        // Spacing is measured in 2D between the two line midpoints; with 2.0 measured and 1.435
        // requested, moveLinesCloser gets 0.565.
        double originalDistance = (lines3d[0].getPoint(0.5)).getDistance2D(lines3d[1].getPoint(0.5));
        if(hardcodedDistance != null) {
            //make new lines that have hardcoded distance
            double distToCover = originalDistance - hardcodedDistance;

            lines3d = UtilsEmbedded.moveLinesCloser(lines3d, distToCover);
        }

        // move the same to the right
        double max = reposStepMax;
        double step = reposStep;
        double units = searchRadius;

        OLine3D[] bestLines = null;
        double bestScore = 0;

        //moving along the middle line direction
        Vector direction = Vector.fromOPoints2D(lines3d[0].getPoint(0.5).to2D(), lines3d[1].getPoint(0.5).to2D());
        // Unit vector across the track, from the first line's midpoint to the second's; both lines
        // slide together along it, so their spacing is kept.
        direction.normalize();

        // Forward pass covers offsets 0, step, 2·step, up to but excluding max; step must be
        // positive or the loop never ends. With step 0.05 and max 0.2 it tries 0, 0.05, 0.10 and
        // 0.15.
        for(double i = 0; i < max; i += step){
            double multiplied = i;
            Vector transl = UtilsEmbedded.multiplyBy(direction, multiplied);
            OLine3D[] movedLines = UtilsEmbedded.moveLines(lines3d, transl);

            //compute some characteristics of this position
            double characteristic = scoreLines3D(movedLines, coords, units);

            // The offset-0 candidate is always taken first, and later ones replace it only on a
            // strictly higher score. Ties therefore keep the earlier offset, and a NaN score from
            // an empty band never wins.
            if(bestLines == null || characteristic > bestScore){
                bestLines = movedLines;
                bestScore = characteristic;
            }
        }

        // Backward pass starts one step out so offset 0 is not scored twice; with the numbers
        // above it adds −0.05, −0.10 and −0.15.
        for(double i = step; i < max; i += step){
            double multiplied = -1.0 * i;
            Vector transl = UtilsEmbedded.multiplyBy(direction, multiplied);
            OLine3D[] movedLines = UtilsEmbedded.moveLines(lines3d, transl);

            //compute some characteristics of this position
            double characteristic = scoreLines3D(movedLines, coords, units);

            if(bestLines == null || characteristic > bestScore){
                bestLines = movedLines;
                bestScore = characteristic;
            }
        }


        OLine3D[] segmentLines = bestLines;

        //TODO improve (something with dbscan could be done here)
        searchRadius = units;

        double xRange = searchRadius;

        // Endpoints come from copy(true); their Z is lowered below and the lines are rebuilt from
        // them afterwards.
        OPoint3D firstA = segmentLines[0].getPoint0().copy(true);
        OPoint3D firstB = segmentLines[0].getPoint1().copy(true);
        OPoint3D secondA = segmentLines[1].getPoint0().copy(true);
        OPoint3D secondB = segmentLines[1].getPoint1().copy(true);

        boolean zACalcFirst = false;
        boolean zBCalcFirst = false;
        boolean zACalcSecond = false;
        boolean zBCalcSecond = false;

        // Each endpoint gets a square window of side xRange centred on it in XY, and only
        // contains2D is tested. The loop sets each endpoint's Z to the lowest point Z inside its
        // window, and an endpoint with no points there keeps its original Z.
        SpatialBounds bounds = SpatialBounds.fromCoordinate(firstA.getCoordinate(), xRange * 0.5, xRange * 0.5, 0);
        SpatialBounds bounds2 = SpatialBounds.fromCoordinate(firstB.getCoordinate(), xRange * 0.5, xRange * 0.5, 0);
        SpatialBounds bounds3 = SpatialBounds.fromCoordinate(secondA.getCoordinate(), xRange * 0.5, xRange * 0.5, 0);
        SpatialBounds bounds4 = SpatialBounds.fromCoordinate(secondB.getCoordinate(), xRange * 0.5, xRange * 0.5, 0);

        for(Coord3dDouble c : coords){

            // The flag lets the first point in a window set Z unconditionally, so a starting Z
            // lower than every window point is still replaced.
            if(bounds.contains2D(c) && (!zACalcFirst || c.getZ() < firstA.getZ())){
                if(!zACalcFirst) zACalcFirst = true;

                firstA.setZ(c.getZ());
            }

            if(bounds2.contains2D(c) && (!zBCalcFirst || c.getZ() < firstB.getZ())){
                if(!zBCalcFirst) zBCalcFirst = true;

                firstB.setZ(c.getZ());
            }

            if(bounds3.contains2D(c) && (!zACalcSecond || c.getZ() < secondA.getZ())){
                if(!zACalcSecond) zACalcSecond = true;

                secondA.setZ(c.getZ());
            }

            if(bounds4.contains2D(c) && (!zBCalcSecond || c.getZ() < secondB.getZ())){
                if(!zBCalcSecond) zBCalcSecond = true;

                secondB.setZ(c.getZ());
            }
        }

        lines3d = new OLine3D[] {new OLine3D(firstA, firstB, true), new OLine3D(secondA, secondB, true)};

        RailSegmentEmbedded segment;
        // The line whose midpoint lies left of the other line in 2D becomes the left track, so the
        // left/right order does not depend on the order of the lines built above.
        if(LineUtils.isToLeft(LineUtils.to2D(lines3d[1]), lines3d[0].getPoint(0.5).to2D())){
            segment = new RailSegmentEmbedded(lines3d[0], lines3d[1], 0, coords, rd.params._railTrackWidth);
        } else {
            segment = new RailSegmentEmbedded(lines3d[1], lines3d[0], 0, coords, rd.params._railTrackWidth);
        }

        //Planes
        OPoint3D A1 = segment.getLeftTrack().getPoint0();
        // Each plane passes through the two track endpoints at one end and a point one unit above
        // the first, so it stands vertical and cuts across both rails.
        OPoint3D B1 = segment.getRightTrack().getPoint0();
        OPoint3D A2 = new OPoint3D(A1.getX(), A1.getY(), A1.getZ() + 1, true);

        OPlane3D pl1 = new OPlane3D(A1, B1, A2);

        OPoint3D A1b = segment.getLeftTrack().getPoint1();
        OPoint3D B1b = segment.getRightTrack().getPoint1();
        OPoint3D A2b = new OPoint3D(A1b.getX(), A1b.getY(), A1b.getZ() + 1, true);

        OPlane3D pl2 = new OPlane3D(A1b, B1b, A2b);

        //planes normalized
        OPlane3D pl1n = PlaneUtils.normalizePlane(pl1);
        OPlane3D pl2n = PlaneUtils.normalizePlane(pl2);

        double planeThickness = rd.params._planeThickness;

        //select points contained in first and last plane

        List<Coord3dDouble> firstPlaneCoords = new ArrayList<>();
        List<Coord3dDouble> secondPlaneCoords = new ArrayList<>();

        // A point within planeThickness of both planes goes only to the first set because of the
        // else-if; points are stored already converted to plane coordinates.
        for(Coord3dDouble c : coords){
            OPoint3D oc = OPoint3D.fromCoordinate(c, true);

            if (pl1n.getDistance(oc) <= planeThickness) {
                //close, put them in a set
                firstPlaneCoords.add(PlaneUtils.convertToPlaneCoordinate(pl1n, c));
            } else if (pl2n.getDistance(oc) <= planeThickness) {
                //close, put them in a set
                secondPlaneCoords.add(PlaneUtils.convertToPlaneCoordinate(pl2n, c));
            }
        }

        // Where each track crosses the plane, in that plane's coordinates: index 0 is the left
        // track, index 1 the right; these are the centres of the edge searches.
        OPoint3D[] pl1Lines = new OPoint3D[] {PlaneUtils.convertToPlanePoint(pl1n, pl1n.getLineIntersection(segment.getLeftTrack())),
                PlaneUtils.convertToPlanePoint(pl1n, pl1n.getLineIntersection(segment.getRightTrack()))};

        OPoint3D[] pl2Lines = new OPoint3D[] {PlaneUtils.convertToPlanePoint(pl2n, pl2n.getLineIntersection(segment.getLeftTrack())),
                PlaneUtils.convertToPlanePoint(pl2n, pl2n.getLineIntersection(segment.getRightTrack()))};

        //edge point

        Coord3dDouble[] aCoords = null;
        Coord3dDouble[] bCoords = null;
        Coord3dDouble[] cCoords = null;
        Coord3dDouble[] dCoords = null;

        //points

        aCoords = findTrackCoords(pl1Lines[0], firstPlaneCoords, searchRadius, epsilonPlane, dbscanDistance, rd);

        // Each search keeps points within searchRadius in plane X and within epsilonPlane in plane
        // Y of a crossing, then returns the min-X, middle and max-X edge points of their largest
        // cluster.
        bCoords = findTrackCoords(pl1Lines[1], firstPlaneCoords, searchRadius, epsilonPlane, dbscanDistance, rd);

        cCoords = findTrackCoords(pl2Lines[0], secondPlaneCoords, searchRadius, epsilonPlane, dbscanDistance, rd);

        dCoords = findTrackCoords(pl2Lines[1], secondPlaneCoords, searchRadius, epsilonPlane, dbscanDistance, rd);

        //line coordinates

        Coord3dDouble[] aLines = PlaneUtils.convertFromPlaneCoordinates(pl1n, aCoords);

        Coord3dDouble[] bLines = PlaneUtils.convertFromPlaneCoordinates(pl1n, bCoords);

        Coord3dDouble[] cLines = PlaneUtils.convertFromPlaneCoordinates(pl2n, cCoords);

        Coord3dDouble[] dLines = PlaneUtils.convertFromPlaneCoordinates(pl2n, dCoords);

        // Each edge line joins the same edge in the start and end planes: index 0 the min-X
        // points, 1 the middle ones, 2 the max-X ones.
        OLine3D a1 = OLine3D.fromCoordinates(aLines[0], cLines[0]);
        OLine3D b1 = OLine3D.fromCoordinates(aLines[1], cLines[1]);
        OLine3D c1 = OLine3D.fromCoordinates(aLines[2], cLines[2]);

        OLine3D a2 = OLine3D.fromCoordinates(bLines[0], dLines[0]);
        OLine3D b2 = OLine3D.fromCoordinates(bLines[1], dLines[1]);
        OLine3D c2 = OLine3D.fromCoordinates(bLines[2], dLines[2]);

        segment.setLeftRepresentationLines(a1, b1, c1);
        // The right rail is stored reversed, so its index 0 is the max-X edge.
        segment.setRightRepresentationLines(c2, b2, a2);

        return segment;
    }

    /**
     * Contrast score for a pair of lines. Per line, points within window/2 in 3D form the inner
     * band and points between window/2 and 1.5·window the outer band; the score is the mean over
     * both lines of |inner mean Z − outer mean Z|. With window 0.1, inner mean 10.00 and outer
     * mean 10.06 on the left, and a 0.04 gap on the right, the score is 0.05. An empty band
     * divides 0 by 0 and makes the score NaN.
     */
    private static double scoreLines3D(OLine3D[] lines, List<Coord3dDouble> coords, double window){
        double zMedLeft = 0;
        double zCloseLeft = 0;
        int zMedLeftN = 0;
        int zCloseLeftN = 0;

        double zMedRight = 0;
        double zCloseRight = 0;
        int zMedRightN = 0;
        int zCloseRightN = 0;


        for(Coord3dDouble c : coords){
            OPoint3D oc = OPoint3D.fromCoordinate(c, true);

            // Each point is tested against both lines on its own, so one point can count for both.
            double distanceLeft = lines[0].getDistance(oc);
            if(distanceLeft <= window * 0.5) {
                zMedLeft += c.getZ();
                zMedLeftN++;
            } else if(distanceLeft <= window * 1.5){
                zCloseLeft += c.getZ();
                zCloseLeftN++;
            }

            double distanceRight = lines[1].getDistance(oc);
            if(distanceRight <= window * 0.5) {
                zMedRight += c.getZ();
                zMedRightN++;
            } else if(distanceRight <= window * 1.5){
                zCloseRight += c.getZ();
                zCloseRightN++;
            }

        }

        // Averages are taken only here, after all points are summed, so band membership does not
        // depend on point order.
        return 0.5 * (Math.abs(zMedLeft / (1.0 * zMedLeftN) - zCloseLeft / (1.0 * zCloseLeftN)) +
                Math.abs(zMedRight / (1.0 * zMedRightN) - zCloseRight / (1.0 * zCloseRightN)));
    }

    /**
     * Same score as scoreLines3D, but distances are measured in XY to the lines projected to 2D,
     * so a point's height does not decide its band; Z is still what gets averaged.
     */
    private static double scoreLines2D(OLine3D[] lines, List<Coord3dDouble> coords, double window){
        double zMedLeft = 0;
        double zCloseLeft = 0;
        int zMedLeftN = 0;
        int zCloseLeftN = 0;

        double zMedRight = 0;
        double zCloseRight = 0;
        int zMedRightN = 0;
        int zCloseRightN = 0;

        OLine2D[] lines2d = new OLine2D[2];
        for(int i = 0; i < 2; i++){
            lines2d[i] = LineUtils.to2D(lines[i]);
        }

        for(Coord3dDouble c : coords){
            OPoint2D oc = OPoint2D.fromCoordinate(c, true);

            double distanceLeft = lines2d[0].getDistance(oc);
            if(distanceLeft <= window * 0.5) {
                zMedLeft += c.getZ();
                zMedLeftN++;
            } else if(distanceLeft <= window * 1.5){
                zCloseLeft += c.getZ();
                zCloseLeftN++;
            }

            double distanceRight = lines2d[1].getDistance(oc);
            if(distanceRight <= window * 0.5) {
                zMedRight += c.getZ();
                zMedRightN++;
            } else if(distanceRight <= window * 1.5){
                zCloseRight += c.getZ();
                zCloseRightN++;
            }

        }

        return 0.5 * (Math.abs(zMedLeft / (1.0 * zMedLeftN) - zCloseLeft / (1.0 * zCloseLeftN)) +
                Math.abs(zMedRight / (1.0 * zMedRightN) - zCloseRight / (1.0 * zCloseRightN)));
    }

    /**
     * Turns both lines by the same angle with UtilsEmbedded.rotateLineFirst in 1° steps, negative
     * direction first, then positive, and keeps the rotation with the highest scoreLines3D value.
     * maxAngle is in radians. Returns null when the points have no valid bounds, and the input
     * array when no rotation beats it.
     */
    protected static OLine3D[] rotate2D(OLine3D[] lines, List<Coord3dDouble> coords, double distance, double maxAngle){

        //rotate after projection to the same plane

        SpatialBounds pointsBounds = PointsUtils.getBounds(coords);

        if(pointsBounds == null || pointsBounds.isInvalid()) return null;

        // Each step is one degree converted to radians, so maxAngle is compared in radians too.
        double rotStep = Math.toRadians(1);

        //rotate forward

        OLine3D[] selectedLines = lines;

        double originalCharacteristic = scoreLines3D(lines, coords, distance);

        double bestCharacteristic = originalCharacteristic;

        int step = 0;

        int revert = 0;

        // The bound is tested before step is raised, so the last angle tried can be about one step
        // beyond maxAngle.
        while(step * rotStep <= maxAngle){
            step++;
            OLine3D first = UtilsEmbedded.rotateLineFirst(lines[0], -1.0 * step * rotStep);
            OLine3D second = UtilsEmbedded.rotateLineFirst(lines[1], -1.0 * step * rotStep);

            //score
            double characteristic = scoreLines3D(new OLine3D[] {first, second}, coords, distance);
            // Both directions share bestCharacteristic, so the positive pass must beat the best
            // negative rotation; equal scores neither update nor count as a miss.
            if(characteristic > bestCharacteristic){
                bestCharacteristic = characteristic;
                selectedLines = new OLine3D[] {first, second};
            } else if(characteristic < bestCharacteristic){
                // revert counts every worse step so far, not just consecutive ones; after the
                // fifth worse rotation this direction stops.
                revert++;
                if(revert >= 5) break;
            }
        }

        // Counters reset, so the positive direction gets its own five-miss allowance.
        step = 0;

        revert = 0;

        while(step * rotStep <= maxAngle){
            step++;
            OLine3D first = UtilsEmbedded.rotateLineFirst(lines[0], step * rotStep);
            OLine3D second = UtilsEmbedded.rotateLineFirst(lines[1], step * rotStep);

            double characteristic = scoreLines3D(new OLine3D[] {first, second}, coords, distance);
            if(characteristic > bestCharacteristic){
                bestCharacteristic = characteristic;
                selectedLines = new OLine3D[] {first, second};
            } else if(characteristic < bestCharacteristic){
                revert++;
                if(revert >= 5) break;
            }
        }

        return selectedLines;
    }

    /**
     * Exhaustive variant of rotate2D: tries 0° to 9°, then −1° to −9°, in whole degrees, scoring
     * with scoreLines2D. The 0° position is taken first and a later angle replaces it only on a
     * strictly higher score, so the result is never null.
     */
    protected static OLine3D[] rotate2DExtra(OLine3D[] lines, List<Coord3dDouble> coords, double distance){
        OLine3D[] selectedLines = null;

       //selected properties
        double selectedCharacteristic = 0;

        double MAX_ANGLE = 10;
        for(double i = 0; i < MAX_ANGLE; i += 1){
            OLine3D[] movedLines = new OLine3D[]{UtilsEmbedded.rotateLineFirst(lines[0], Math.toRadians(i)),
                    UtilsEmbedded.rotateLineFirst(lines[1], Math.toRadians(i))};

            //compute some characteristics of this position
            double characteristic = scoreLines2D(movedLines, coords, distance);

            if(selectedLines == null){
                selectedLines = movedLines;
                selectedCharacteristic = characteristic;
            } else if(characteristic > selectedCharacteristic){
                selectedLines = movedLines;
                selectedCharacteristic = characteristic;
            }
        }

        for(double i = 1; i < MAX_ANGLE; i += 1){
            OLine3D[] movedLines = new OLine3D[]{UtilsEmbedded.rotateLineFirst(lines[0], Math.toRadians(-1 * i)),
                    UtilsEmbedded.rotateLineFirst(lines[1], Math.toRadians(-1 * i))};

            //compute some characteristics of this position
            double characteristic = scoreLines2D(movedLines, coords, distance);

            if(selectedLines == null){
                selectedLines = movedLines;
                selectedCharacteristic = characteristic;
            } else if(characteristic > selectedCharacteristic){
                selectedLines = movedLines;
                selectedCharacteristic = characteristic;
            }
        }

        return selectedLines;
    }

    /**
     * Splits the points between the two lines by XY distance to their projection on each line
     * (under distance/2, first line tested first), then raises or lowers each line so its midpoint
     * Z equals the mean Z of its points. A mean of 10.3 against a midpoint Z of 10.0 shifts that
     * line by +0.3.
     */
    protected static OLine3D[] moveInZ(OLine3D[] segmentLines, List<Coord3dDouble> coords, double distance){
        List<Coord3dDouble> firstTrackCoords = new ArrayList<>();
        List<Coord3dDouble> secondTrackCoords = new ArrayList<>();

        //two sets
        for(Coord3dDouble c : coords){
            OPoint3D projection = segmentLines[0].getProjectionPoint(OPoint3D.fromCoordinate(c, false));

            double dist1 = projection.getDistance2D(OPoint3D.fromCoordinate(c, false));

            projection = segmentLines[1].getProjectionPoint(OPoint3D.fromCoordinate(c, false));

            double dist2 = projection.getDistance2D(OPoint3D.fromCoordinate(c, false));

            if(dist1 < distance * 0.5){
                firstTrackCoords.add(c);
            } else if(dist2 < distance * 0.5){
                secondTrackCoords.add(c);
            }
        }

        //take mean

        double firstMean = Statistics.getAverageZ(firstTrackCoords);
        double secondMean = Statistics.getAverageZ(secondTrackCoords);

        double firstShift = firstMean - segmentLines[0].getPoint(0.5).getZ();
        double secondShift = secondMean - segmentLines[1].getPoint(0.5).getZ();

        OLine3D first = UtilsEmbedded.moveLineZ(segmentLines[0], firstShift);
        OLine3D second = UtilsEmbedded.moveLineZ(segmentLines[1], secondShift);

        return new OLine3D[] {first, second};
    }

    /**
     * @return the ends of segments
     */
    protected Coord3dDouble[] getEnds(){
        // Point1 of the left track, then of the right track.
        return new Coord3dDouble[] {
                leftTrack.getPoint1().getCoordinate(),
                rightTrack.getPoint1().getCoordinate()
        };
    }

    /**
     * Get the angle of the rail segment
     */
    protected double getAngle(){
        return angle;
    }

    /**
     * Get a coordinate ahead of the rail segment on the left track (for selection)
     */
    protected Coord3dDouble getPointAhead(){
        // getPoint(0.5) gives a midpoint elsewhere in this class, so parameter 2 lies one track
        // length past the left track's end point.
        return leftTrack.getPoint(2).getCoordinate();
    }

    /**
     * Correct direction of segments
     */
    protected void correctDirection(RailSegmentEmbedded previous) {
        // Reverses both tracks when they run opposite to the previous segment; the left/right
        // assignment, the rail coordinates and the edge lines are left as they are.
        Coord3dDouble[] leftCurrent = new Coord3dDouble[] {this.leftTrack.getPoint0().getCoordinate(),
                this.leftTrack.getPoint1().getCoordinate()};
        Coord3dDouble[] rightCurrent = new Coord3dDouble[] {this.rightTrack.getPoint0().getCoordinate(),
                this.rightTrack.getPoint1().getCoordinate()};

        //what is the closest to left or right
        OLine3D friendLeft = previous.leftTrack;
        OLine3D friendRight = previous.rightTrack;

        // Whichever previous track lies closest to this left track's midpoint decides whether this
        // left rail continues the previous left or the previous right rail.
        OPoint3D compPoint = this.leftTrack.getPoint(0.5);

        double leftDist = friendLeft.getProjectionPoint(compPoint).getDistance(compPoint);
        double rightDist = friendRight.getProjectionPoint(compPoint).getDistance(compPoint);

        if(leftDist < rightDist){
            //assume left-left and right-right orientation
            double leftDistFirst = friendLeft.getProjection(OPoint3D.fromCoordinate(leftCurrent[0], false));
            // These are projection parameters on the matching previous track; if the start lies
            // further along than the end for both rails, this segment runs backwards.
            double leftDistSecond = friendLeft.getProjection(OPoint3D.fromCoordinate(leftCurrent[1], false));
            double rightDistFirst = friendRight.getProjection(OPoint3D.fromCoordinate(rightCurrent[0], false));
            double rightDistSecond = friendRight.getProjection(OPoint3D.fromCoordinate(rightCurrent[1], false));

            // Both rails must agree before the directions are swapped; a mismatch leaves both as
            // they are.
            if(leftDistFirst > leftDistSecond && rightDistFirst > rightDistSecond){
                //switch
                OLine3D temp = leftTrack.swapDirection();
                leftTrack = temp;

                temp = rightTrack.swapDirection();
                rightTrack = temp;
            }
        } else {
            //assume left-right and right-left orientation
            double leftDistFirst = friendRight.getProjection(OPoint3D.fromCoordinate(leftCurrent[0], false));
            double leftDistSecond = friendRight.getProjection(OPoint3D.fromCoordinate(leftCurrent[1], false));
            double rightDistFirst = friendLeft.getProjection(OPoint3D.fromCoordinate(rightCurrent[0], false));
            double rightDistSecond = friendLeft.getProjection(OPoint3D.fromCoordinate(rightCurrent[1], false));

            if(leftDistFirst > leftDistSecond && rightDistFirst > rightDistSecond){
                //switch
                OLine3D temp = leftTrack.swapDirection();
                leftTrack = temp;

                temp = rightTrack.swapDirection();
                rightTrack = temp;
            }
        }
    }

    /**
     * Get direction of the rail segment
     * @return the direction
     */
    protected OLine3D getDirection(){
        // Centre line from the midpoint of the two start points to the midpoint of the two end
        // points, running the same way as the tracks.
        OPoint3D l1 = leftTrack.getPoint0();
        OPoint3D l2 = leftTrack.getPoint1();
        OPoint3D r1 = rightTrack.getPoint0();
        OPoint3D r2 = rightTrack.getPoint1();

        OPoint3D middle1 = new OPoint3D(0.5 * (l1.getX() + r1.getX()),
                        0.5 * (l1.getY() + r1.getY()),
                        0.5 * (l1.getZ() + r1.getZ()), false);

        OPoint3D middle2 = new OPoint3D(0.5 * (l2.getX() + r2.getX()),
                0.5 * (l2.getY() + r2.getY()),
                0.5 * (l2.getZ() + r2.getZ()), false);

        return new OLine3D(middle1, middle2, false);
    }

    /**
     * Get distance between 2 rails
     */
    protected double getDistRails(){
        // Distance from the right track's midpoint to its projection on the left track line; 0
        // when either track is missing.
        if(leftTrack != null && rightTrack != null) {
            OPoint3D projection = leftTrack.getProjectionPoint(rightTrack.getPoint(0.5));
            return projection.getDistance(rightTrack.getPoint(0.5));
        }
        else return 0;
    }

    /**
     * Initialize rail coordinates
     */
    private void initRailCoords(List<Coord3dDouble> coords, double trackThickness){

        // Samples the start, middle and end of each track and replaces each sample with
        // UtilsEmbedded.getTopZ of the points strictly within trackThickness of it in 3D; the
        // callers pass the rail track width here.
        Coord3dDouble[] leftCoords = {leftTrack.getPoint0().getCoordinate(), leftTrack.getPoint(0.5).getCoordinate(),
                leftTrack.getPoint1().getCoordinate()};
        Coord3dDouble[] rightCoords = {rightTrack.getPoint0().getCoordinate(), rightTrack.getPoint(0.5).getCoordinate(),
                rightTrack.getPoint1().getCoordinate()};

        for(int i = 0; i < 3; i++){
            Coord3dDouble leftCoord = leftCoords[i];
            Coord3dDouble rightCoord = rightCoords[i];

            List<Coord3dDouble> closeLeft = new ArrayList<>();
            List<Coord3dDouble> closeRight = new ArrayList<>();

            for(Coord3dDouble c : coords){
                double distLeft = CoordinateUtils.distance3D(c, leftCoord);

                // A point near a left sample is not tested against the right one, so where the two
                // windows overlap the left rail takes the point.
                if(distLeft < trackThickness){
                    closeLeft.add(c);
                } else {
                    //try to find right
                    double distRight = CoordinateUtils.distance3D(c, rightCoord);

                    if(distRight < trackThickness){
                        closeRight.add(c);
                    }
                }
            }

            leftCoords[i] = UtilsEmbedded.getTopZ(closeLeft);
            rightCoords[i] = UtilsEmbedded.getTopZ(closeRight);
        }


        //check if leftCoords are on the left

        OLine3D direction = getDirection();
        // The side test uses the track lines, not the sampled points, and needs leftTrack and
        // rightTrack already set.
        OLine2D proj = new OLine2D(direction.getPoint0().to2D(),
                direction.getPoint1().to2D(), false);

        // Without a middle sample both rail coordinate arrays stay null and the getRail...Coords
        // methods return null.
        if(leftCoords[1] == null){
            return;
        }

        // Whichever set's middle lies left of the centre line becomes leftRailCoords, so the
        // arrays follow the geometry rather than the track order passed in.
        if(LineUtils.isToLeft(proj, new OPoint2D(leftCoords[1].getX(), leftCoords[1].getY(), false))){
            leftRailCoords = leftCoords;
            rightRailCoords = rightCoords;
        } else {
            leftRailCoords = rightCoords;
            rightRailCoords = leftCoords;
        }
    }

    /**
     * Get the coordinates of the center of the rail segment
     * @return coordinates of the center
     */
    protected Coord3dDouble[] getRailCenterCoords(){
        // Middle samples (index 1) of both rails; rightRailCoords is always set with
        // leftRailCoords, so one null check covers both.
        if(leftRailCoords == null){
            return null;
        }

        return new Coord3dDouble[] {
                leftRailCoords[1],
                rightRailCoords[1]
        };
    }

    /**
     * Get the start coordinates of the rail segment
     * @return coordinates of the start
     */
    protected Coord3dDouble[] getRailStartCoords(){

        // Index 0 holds the samples taken at the track start points.
        if(leftRailCoords == null){
            return null;
        }

        return new Coord3dDouble[] {
                leftRailCoords[0],
                rightRailCoords[0]
        };
    }

    /**
     * Get the end coordinates of the rail segment
     * @return end coordinates of the end
     */
    protected Coord3dDouble[] getRailEndCoords(){
        // Index 2 holds the samples taken at the track end points.
        if(leftRailCoords == null || rightRailCoords == null){
            return null;
        }

        return new Coord3dDouble[] {
                leftRailCoords[2],
                rightRailCoords[2]
        };
    }

    /**
     * @param coords
     * @param corners
     * @param previous
     * @return null iff no rail embedded found
     */
    protected static RailSegmentEmbedded detectRailSegment(List<Coord3dDouble> coords, Coord3dDouble[] corners, RailSegmentEmbedded previous, RailDetector rd, boolean print){

        // searchRadius is the half-thickness of the slabs around the two cutting planes. xRange
        // serves both as the column width for cleanCoordinates2D and as the shift step in
        // fitTrackPoints. previous must be non-null, since its tracks seed the search.
        double searchRadius = rd.params._planeThickness;
        double xRange = rd.params._repos_tracks_step;

        double trackReposition = rd.params._repos_tracks_step_max;

        double rightGroundLeft = rd.params._repos_ground_margin_embedded;

        double maxDistEmbeddedLeft = rd.params._railTrackWidth;
        double yRange = rd.params._railTrackContext;

        double diffZMin = rd.params._diff_z_min;

        double epsilonPlane = rd.params._trackThickness;

        double dbscanDistance = rd.params._trackProxDist;

        //Planes
        OPoint3D A1 = OPoint3D.fromCoordinate(corners[0], true);
        // Vertical planes cut the cell along the corner pairs 0–3 and 1–2.
        OPoint3D B1 = OPoint3D.fromCoordinate(corners[3], true);
        OPoint3D A2 = new OPoint3D(A1.getX(), A1.getY(), A1.getZ() + 1, true);

        OPlane3D pl1 = new OPlane3D(A1, B1, A2);

        OPoint3D A1b = OPoint3D.fromCoordinate(corners[1],true);
        OPoint3D B1b = OPoint3D.fromCoordinate(corners[2],true);
        OPoint3D A2b = new OPoint3D(A1b.getX(), A1b.getY(), A1b.getZ() + 1, true);

        OPlane3D pl2 = new OPlane3D(A1b, B1b, A2b);

        //planes normalized
        OPlane3D pl1n = PlaneUtils.normalizePlane(pl1);
        OPlane3D pl2n = PlaneUtils.normalizePlane(pl2);

        //select points contained in first and last plane

        List<Coord3dDouble> firstPlaneCoords = new ArrayList<>();
        List<Coord3dDouble> secondPlaneCoords = new ArrayList<>();

        for(Coord3dDouble c : coords){
            OPoint3D pointC = OPoint3D.fromCoordinate(c, true);

            // A point near both planes goes to the first only. The lists are then converted to
            // plane coordinates and cleaned, so that in columns of width xRange only points at
            // most rightGroundLeft above the column's lowest Y remain.
            if (pl1n.getDistance(pointC) <= searchRadius) {
                //close, put them in a set
                firstPlaneCoords.add(c);
            } else if (pl2n.getDistance(pointC) <= searchRadius) {
                //close, put them in a set
                secondPlaneCoords.add(c);
            }
        }

        //fit the tracks in the first plane
        firstPlaneCoords = cleanCoordinates2D(PlaneUtils.convertToPlaneCoordinates(pl1n, firstPlaneCoords), xRange,
                rightGroundLeft);

        // Where the previous tracks cross the first plane gives the seed points of the fit.
        OPoint3D trackA = pl1n.getLineIntersection(previous.leftTrack);

        OPoint3D trackB = pl1n.getLineIntersection(previous.rightTrack);

        trackA = PlaneUtils.convertToPlanePoint(pl1n, trackA);
        trackB = PlaneUtils.convertToPlanePoint(pl1n, trackB);

        UtilsEmbedded.print(print, " FIT TRACK 0 ");
        // Returns null when the plane has no points left after cleaning; an entry can be null when
        // moveTrackY finds no point near a fitted position.
        OPoint3D[] tracks = fitTrackPoints(firstPlaneCoords, new OPoint3D[]{trackA, trackB},
                maxDistEmbeddedLeft, yRange, xRange, trackReposition, print);

        if(tracks == null){
            UtilsEmbedded.print(print, " FIT TRACK 0 == NULL");
            return null;
        }

        //second plane as well
        secondPlaneCoords = cleanCoordinates2D(PlaneUtils.convertToPlaneCoordinates(pl2n, secondPlaneCoords),
                xRange, rightGroundLeft);


        OPoint3D trackC = pl2n.getLineIntersection(previous.leftTrack);

        OPoint3D trackD = pl2n.getLineIntersection(previous.rightTrack);

        trackC = PlaneUtils.convertToPlanePoint(pl2n, trackC);
        trackD = PlaneUtils.convertToPlanePoint(pl2n, trackD);

        UtilsEmbedded.print(print, " FIT TRACK 1 ");
        OPoint3D[] tracksb = fitTrackPoints(secondPlaneCoords, new OPoint3D[]{trackC, trackD},
                maxDistEmbeddedLeft, yRange, xRange, trackReposition, print);

        if(tracksb == null){
            UtilsEmbedded.print(print, " FIT TRACK 1 == NULL");
            return null;
        }

        //points
        if(tracks != null && tracksb != null && tracks[0] != null && tracks[1] != null && tracksb[0] != null && tracksb[1] != null) {

            //edge coordinates

            Coord3dDouble[] aCoords = findTrackCoords(tracks[0], firstPlaneCoords, maxDistEmbeddedLeft,
                    epsilonPlane, dbscanDistance, rd);

            // Each edge search reaches the track width in plane X and _trackThickness in plane Y
            // around a fitted point.
            Coord3dDouble[] bCoords = findTrackCoords(tracks[1], firstPlaneCoords, maxDistEmbeddedLeft,
                    epsilonPlane, dbscanDistance, rd);

            Coord3dDouble[] cCoords = findTrackCoords(tracksb[0], secondPlaneCoords, maxDistEmbeddedLeft,
                    epsilonPlane, dbscanDistance, rd);

            Coord3dDouble[] dCoords = findTrackCoords(tracksb[1], secondPlaneCoords, maxDistEmbeddedLeft,
                    epsilonPlane, dbscanDistance, rd);

            // A fitted point with no cluster around it rejects the whole segment.
            if(aCoords == null || bCoords == null || cCoords == null || dCoords == null) return null;

            //tracks
            OPoint3D[] tracksX = PlaneUtils.convertFromPlanePoints(pl1n, tracks);
            OPoint3D[] tracksXb = PlaneUtils.convertFromPlanePoints(pl2n, tracksb);

            //line coordinates

            Coord3dDouble[] aLines = PlaneUtils.convertFromPlaneCoordinates(pl1n, aCoords);

            Coord3dDouble[] bLines = PlaneUtils.convertFromPlaneCoordinates(pl1n, bCoords);

            Coord3dDouble[] cLines = PlaneUtils.convertFromPlaneCoordinates(pl2n, cCoords);

            Coord3dDouble[] dLines = PlaneUtils.convertFromPlaneCoordinates(pl2n, dCoords);

            if(aLines == null || bLines == null || cLines == null || dLines == null) return null;

            //to model coordinates
            OLine3D trackLineA = OLine3D.fromPoints(tracksX[0], tracksXb[0]);

            OLine3D trackLineB = OLine3D.fromPoints(tracksX[1], tracksXb[1]);

            // Track lines join the fitted points, not the edge points, and keep the previous
            // segment's left/right order, since the fit was seeded with its left then right track.
            RailSegmentEmbedded segment = new RailSegmentEmbedded(trackLineA, trackLineB, 0, coords, rd.params._railTrackWidth);

            OLine3D a1 = OLine3D.fromCoordinates(aLines[0], cLines[0]);
            OLine3D b1 = OLine3D.fromCoordinates(aLines[1], cLines[1]);
            OLine3D c1 = OLine3D.fromCoordinates(aLines[2], cLines[2]);

            OLine3D a2 = OLine3D.fromCoordinates(bLines[0], dLines[0]);
            OLine3D b2 = OLine3D.fromCoordinates(bLines[1], dLines[1]);
            OLine3D c2 = OLine3D.fromCoordinates(bLines[2], dLines[2]);

            segment.setLeftRepresentationLines(a1, b1, c1);
            segment.setRightRepresentationLines(c2, b2, a2);

            //check diff_z
            double diffZ = Utils.getMaxDiffEmbedded(new OPoint3D[]{b1.getPoint(0.5), b2.getPoint(0.5)}, coords, rd.params._railTrackWidth);

            // The height difference is measured around the midpoints of the two middle edge lines;
            // a segment below _diff_z_min is dropped even though it was already built.
            if (diffZ < diffZMin) {
                //skip this one
                return null;
            }

            return segment;
        }

        return null;
    }

    /**
     * For each seed, tries positions shifted in plane X by multiples of xRange, up to
     * trackReposition inclusive, at the seed's plane Y, and keeps the one with the largest
     * calculateDiffZ2D value; moveTrackY then re-centres both. xRange must be positive or the
     * shift loops never end.
     */
    private static OPoint3D[] fitTrackPoints(List<Coord3dDouble> coords, OPoint3D[] tracks, double maxDistEmbeddedLeft,
                                             double yRange, double xRange, double trackReposition,
                                             boolean print){
        //null check
        if(coords == null || coords.isEmpty()) return null;

        OPoint3D bestPoint = tracks[0];
        double bestZ = calculateDiffZ2D(coords, bestPoint, maxDistEmbeddedLeft, yRange,
                print);

        // Context is the number of points within half the track width in X of each seed;
        // candidates are judged against it.
        int firstTrackContext = countPointsNear(tracks[0], coords, maxDistEmbeddedLeft * 0.5);
        int secondTrackContext = countPointsNear(tracks[1], coords, maxDistEmbeddedLeft * 0.5);

        UtilsEmbedded.print(print, "[fit track] original diff track 1 = " + bestZ);

        for(double shift = xRange; shift <= trackReposition; shift += xRange){
            OPoint3D query = new OPoint3D(tracks[0].getX() + shift, tracks[0].getY(), 0, true);

            int queryContext = countPointsNear(query, coords, maxDistEmbeddedLeft * 0.5);

            // A candidate with too few nearby points is skipped: with a seed context of 40 it
            // needs at least 11, and with a seed context of 0 any candidate with one point
            // qualifies.
            if(queryContext > 0.25 * firstTrackContext){
                double newZ = calculateDiffZ2D(coords, query, maxDistEmbeddedLeft, yRange,
                        false);

                UtilsEmbedded.print(print, "[fit track] x +" + shift + "      diff " + newZ);

                // Only a strictly greater value wins, and +shift is tried before −shift, so ties
                // keep the seed or the earlier candidate.
                if(newZ > bestZ){
                    bestZ = newZ;
                    bestPoint = query.copy(true);
                    UtilsEmbedded.print(print, "[fit track]       new diff!");
                }
            }

            query = new OPoint3D(tracks[0].getX() - shift, tracks[0].getY(), 0, true);

            queryContext = countPointsNear(query, coords, maxDistEmbeddedLeft * 0.5);

            if(queryContext > 0.25 * firstTrackContext){
                double newZ = calculateDiffZ2D(coords, query, maxDistEmbeddedLeft, yRange,
                        false);

                UtilsEmbedded.print(print, "[fit track] x -" + shift + "      diff " + newZ);

                if(newZ > bestZ){
                    bestZ = newZ;
                    bestPoint = query.copy(true);
                    UtilsEmbedded.print(print, "[fit track]       new diff!");
                }
            }

        }

        OPoint3D bestPoint2 = tracks[1];
        bestZ = calculateDiffZ2D(coords, bestPoint2, maxDistEmbeddedLeft, yRange,
                false);

        UtilsEmbedded.print(print, "[fit track] original diff track 2 = " + bestZ);

        for(double shift = xRange; shift <= trackReposition; shift += xRange){
            OPoint3D query = new OPoint3D(tracks[1].getX() + shift, tracks[1].getY(), 0, true);

            int queryContext = countPointsNear(query, coords, maxDistEmbeddedLeft * 0.5);

            if(queryContext > 0.25 * secondTrackContext){
                double newZ = calculateDiffZ2D(coords, query, maxDistEmbeddedLeft, yRange,
                        false);

                if(newZ > bestZ){
                    bestZ = newZ;
                    bestPoint2 = query.copy(true);
                    UtilsEmbedded.print(print, "[fit track] x +" + shift + "  new best diff " + bestZ);
                }
            }

            query = new OPoint3D(tracks[1].getX() - shift, tracks[1].getY(), 0, true);

            queryContext = countPointsNear(query, coords, maxDistEmbeddedLeft * 0.5);

            if(queryContext > 0.25 * secondTrackContext){
                double newZ = calculateDiffZ2D(coords, query, maxDistEmbeddedLeft, yRange,
                        false);

                if(newZ > bestZ){
                    bestZ = newZ;
                    bestPoint2 = query.copy(true);
                    UtilsEmbedded.print(print, "[fit track] x -" + shift + "  new best diff " + bestZ);
                }
            }

        }

        // An entry of the result is null when moveTrackY finds no point within half the width of
        // it.
        if(bestPoint != null && bestPoint2 != null) {
            OPoint3D bestA = moveTrackY(coords, bestPoint, maxDistEmbeddedLeft);
            OPoint3D bestB = moveTrackY(coords, bestPoint2, maxDistEmbeddedLeft);

            return new OPoint3D[]{bestA, bestB};
        } else {
            return null;
        }
    }

    /**
     * Fit rails in 2D
     * @param coords coordinates
     * @param tracks tracks
     * @return the fitted track points, or null if none
     */
    protected static OPoint3D[] fitTrack2D(List<Coord3dDouble> coords, OPoint3D[] tracks, boolean check, boolean print,
                                           RailDetector rd){
        //repeated with cleaned coordinates when the tracks are not balanced
        while(true) {
            // The loop runs at most twice: a second pass happens only after the balance check
            // below cleans the points and clears check.
            Utils.print(print, "[fit track] HELLO 0 ");

            double maxDistEmbeddedLeft = rd.params._railTrackWidth;
            double yRange = rd.params._railTrackContext;
            double xRange = rd.params._repos_tracks_step;
            double trackReposition = rd.params._repos_tracks_step_max;
            double epsilonPlane = rd.params._trackThickness;

            //null check
            if(coords == null || coords.isEmpty()){
                Utils.print(print, "[fit track] return null, coordinates 2D is null or empty ");
                return null;
            }

            // Each seed is scored at its own position first, so a shifted candidate must beat the
            // unshifted seed.
            OPoint3D bestPoint = tracks[0];
            double bestZ = calculateDiffZ2D(coords, bestPoint, maxDistEmbeddedLeft, yRange, false);

            // Context here counts only points in the X window whose Z lies within _trackThickness
            // of the highest Z there.
            int firstTrackContext = countTopPointsNear(tracks[0], coords, maxDistEmbeddedLeft * 0.5, epsilonPlane);
            int secondTrackContext = countTopPointsNear(tracks[1], coords, maxDistEmbeddedLeft * 0.5, epsilonPlane);

            Utils.print(print, "[fit track] context prev 0  = " + firstTrackContext);

            // Upper bound is exclusive here, unlike fitTrackPoints: with step 0.05 and max 0.2,
            // shifts 0.05, 0.10 and 0.15 are tried.
            for(double shift = xRange; shift < trackReposition; shift += xRange){
                OPoint3D query = new OPoint3D(tracks[0].getX() + shift, tracks[0].getY(), 0, true);

                int queryContext = countTopPointsNear(query, coords, maxDistEmbeddedLeft * 0.5, epsilonPlane);

                if(queryContext > 0.25 * firstTrackContext){
                    double newZ = calculateDiffZ2D(coords, query, maxDistEmbeddedLeft, yRange, false);
                    Utils.print(print, "[fit track]   x " + shift + "  count " + queryContext + "   diff " + newZ);

                    if(newZ > bestZ){
                        bestZ = newZ;
                        bestPoint = query.copy(true);
                        Utils.print(print, "[fit track]      new best diff ");
                    }
                }

                query = new OPoint3D(tracks[0].getX() - shift, tracks[0].getY(), 0, true);

                queryContext = countTopPointsNear(query, coords, maxDistEmbeddedLeft * 0.5, epsilonPlane);

                if(queryContext > 0.25 * firstTrackContext){
                    double newZ = calculateDiffZ2D(coords, query, maxDistEmbeddedLeft, yRange, false);

                    Utils.print(print, "[fit track]   x -" + shift + "  count " + queryContext + "   diff " + newZ);

                    if(newZ > bestZ){
                        bestZ = newZ;
                        bestPoint = query.copy(true);
                        Utils.print(print, "[fit track]      new best diff ");
                    }
                }

            }

            List<Coord3dDouble> firstTrackCoords = new ArrayList<>();
            List<Coord3dDouble> secondTrackCoords = new ArrayList<>();

            OPoint3D bestPoint2 = tracks[1];
            bestZ = calculateDiffZ2D(coords, bestPoint2, maxDistEmbeddedLeft, yRange, false);

            Utils.print(print, "[fit track] context prev 1  = " + secondTrackContext);

            for(double shift = xRange; shift < trackReposition; shift += xRange){
                OPoint3D query = new OPoint3D(tracks[1].getX() + shift, tracks[1].getY(), 0, true);

                int queryContext = countTopPointsNear(query, coords, maxDistEmbeddedLeft * 0.5, epsilonPlane);

                if(queryContext > 0.25 * secondTrackContext){
                    double newZ = calculateDiffZ2D(coords, query, maxDistEmbeddedLeft, yRange, false);
                    Utils.print(print, "[fit track]   x " + shift + "  count " + queryContext + "   diff " + newZ);

                    if(newZ > bestZ){
                        bestZ = newZ;
                        bestPoint2 = query.copy(true);
                        Utils.print(print, "[fit track]      new best diff ");
                    }
                }

                query = new OPoint3D(tracks[1].getX() - shift, tracks[1].getY(), 0, true);

                queryContext = countTopPointsNear(query, coords, maxDistEmbeddedLeft * 0.5, epsilonPlane);

                if(queryContext > 0.25 * secondTrackContext){
                    double newZ = calculateDiffZ2D(coords, query, maxDistEmbeddedLeft, yRange, false);
                    Utils.print(print, "[fit track]   x -" + shift + "  count " + queryContext + "   diff " + newZ);

                    if(newZ > bestZ){
                        bestZ = newZ;
                        bestPoint2 = query.copy(true);
                        Utils.print(print, "[fit track]      new best diff ");
                    }
                }

            }

            if(bestPoint != null && bestPoint2 != null) {
                OPoint3D bestA = moveTrackY(coords, bestPoint, maxDistEmbeddedLeft);
                OPoint3D bestB = moveTrackY(coords, bestPoint2, maxDistEmbeddedLeft);

                // Either track without points near its fitted X makes the whole fit fail.
                if(bestA == null || bestB == null) return null;

                if(check) {
                    //check if number of coordinates near to the extracted tracks are comparable
                    int nearFirst = 0;
                    int nearSecond = 0;
                    for (Coord3dDouble coord : coords) {
                        // The X test is implied by the 2D distance test; it only avoids computing
                        // the distance for points far away in X.
                        if (Math.abs(coord.getX() - bestA.getX()) < yRange && CoordinateUtils.distance2D(coord, bestA.getCoordinate()) < yRange) {
                            nearFirst++;
                        }

                        if (Math.abs(coord.getX() - bestB.getX()) < yRange && CoordinateUtils.distance2D(coord, bestB.getCoordinate()) < yRange) {
                            nearSecond++;
                        }
                    }

                    // Imbalance test: counts of 100 and 20 trigger cleaning, since 20 < 25, while
                    // counts of 100 and 30 do not.
                    if (nearFirst < 0.25 * nearSecond || nearSecond < 0.25 * nearFirst) {
                        Message.print("EmbeddedRailDetector", "Number of coordinates around one track is less than 25% of the number of coordinates of the other track. Clean coordinates" +
                                " for noise and try to fit the tracks again.");

                        //clean coordinates

                        double neighborRadius = maxDistEmbeddedLeft * 0.5;

                        //compute average number of neighbours

                        double sumNeighbours = 0;
                        // Mean neighbour count via Utils.countContext at half the track width;
                        // this loop and the filter below are both quadratic in the number of
                        // points.
                        for (Coord3dDouble coord : coords) {
                            int count = Utils.countContext(coord, coords, neighborRadius);
                            sumNeighbours += count;
                        }

                        sumNeighbours = sumNeighbours / (1.0 * coords.size());

                        //clean if possible
                        List<Coord3dDouble> cleaned = new ArrayList<>();

                        for (Coord3dDouble coord : coords) {
                            int count = Utils.countContext(coord, coords, neighborRadius);

                            // Keeps points with more than half the mean neighbour count: a mean of
                            // 12 keeps points with 7 or more.
                            if (count > sumNeighbours * 0.5) {
                                //accepted neighbour count
                                cleaned.add(coord);
                            }
                        }

                        // Restarts from the same seeds with the cleaned points and check off; if
                        // cleaning empties the list, the next pass returns null.
                        coords = cleaned;
                        check = false;

                        continue;
                    }
                }

                return new OPoint3D[]{bestA, bestB};
            } else {
                return null;
            }
        }
    }

    /**
     * Counts coordinates whose X lies strictly within maxDistEmbeddedLeft of the query X; Y and Z
     * are ignored, and callers pass half the track width.
     */
    private static int countPointsNear(OPoint3D query, List<Coord3dDouble> coords, double maxDistEmbeddedLeft) {
        int count = 0;

        for(Coord3dDouble cd : coords){
            if(Math.abs(cd.getX() - query.getX()) < maxDistEmbeddedLeft){
                count++;
            } else if(Math.abs(cd.getX() - query.getX()) < maxDistEmbeddedLeft){
                count++;
            }
        }

        return count;
    }

    /**
     * Counts points in the X window whose Z lies within threshold of the window's highest Z;
     * returns 0 when no point falls in the window.
     */
    private static int countTopPointsNear(OPoint3D query, List<Coord3dDouble> coords, double maxDistEmbeddedLeft,
                                          double threshold) {

        List<Coord3dDouble> nearRange = new ArrayList<>();

        for(Coord3dDouble cd : coords){
            if(Math.abs(cd.getX() - query.getX()) < maxDistEmbeddedLeft){
                nearRange.add(cd);
            }
        }

        if(nearRange.isEmpty()) return 0;

        //selection of points of interest

        SpatialBounds bds = PointsUtils.getBounds(nearRange);

        int count = 0;

        for(Coord3dDouble cd : nearRange){
            if(cd.getZ() >= bds.getMaxZ() - threshold){
                count++;
            }
        }

        return count;
    }


    /**
     * Groove depth at query in plane coordinates, with coordinate Y as height. Points within
     * maxGroundLeft/2 of the query X form the middle band, whose lowest Y is kept; points up to a
     * further maxGroundRight on each side form the side bands, whose Y is averaged. With query X 5
     * and widths 0.1 and 0.3, the middle band is 4.95–5.05 and the whole window 4.65–5.35.
     */
    protected static double calculateDiffZ2D(List<Coord3dDouble> coords, OPoint3D query, double maxGroundLeft,
                                             double maxGroundRight, boolean print){

        //count measurements close before and behind the track

        double sumLeft = 0;
        double sumRight = 0;
        Double minMiddle = null;
        int countLeft = 0;
        int countRight = 0;
        int countMiddle = 0;

        for(Coord3dDouble coord : coords){
            if(coord.getX() >= query.getX() - maxGroundLeft * 0.5 - maxGroundRight && coord.getX() <= query.getX() + maxGroundLeft * 0.5 + maxGroundRight){
                if(coord.getX() < query.getX() - maxGroundLeft * 0.5){
                    sumLeft += coord.getY();
                    countLeft++;
                } else if(coord.getX() > query.getX() + maxGroundLeft * 0.5) {
                    sumRight += coord.getY();
                    countRight++;
                } else {
                    if(minMiddle == null || coord.getY() < minMiddle){
                        minMiddle = coord.getY();
                    }
                    countMiddle++;
                }
            }
        }

        // A side with no points gives NaN here, but each branch below reads only the averages of
        // sides that have points.
        double avgLeft = sumLeft / (1.0 * countLeft);
        double avgRight = sumRight / (1.0 * countRight);

        UtilsEmbedded.print(print, "[calculate diff] count left = " + countLeft + "    average = " + avgLeft);
        UtilsEmbedded.print(print, "[calculate diff] count center = " + countMiddle + "    min = " + minMiddle);
        UtilsEmbedded.print(print, "[calculate diff] count right = " + countRight + "    average = " + avgRight);

        double res = 0;

        //per definition, you don't want where you can't measure
        if(countMiddle == 0){
            // No middle points gives 0, so a position with nothing under the track never beats a
            // measured one of positive depth.
            res = 0;
        } else if(countLeft == 0 || countRight == 0){
            //one-sided
            if(countLeft != 0){
                res = avgLeft - minMiddle;
            } else if(countRight != 0){
                res = avgRight - minMiddle;
            }
        } else {
            // Balanced sides add both depths: left 10.2, right 10.1 and middle minimum 10.0 give
            // 0.3. With 30 points left and 10 right, 10 is not over 15, so only the left depth of
            // 0.2 counts. Equal counts always pass as balanced.
            if(countLeft > 0.5 * countRight && countRight > 0.5 * countLeft){
                res = (avgLeft - minMiddle) + (avgRight - minMiddle);
            } else {
                if(countLeft > countRight){
                    //right are noise
                    res = avgLeft - minMiddle;
                } else if(countRight > countLeft){
                    //left are noise
                    res = avgRight - minMiddle;
                }
            }
        }

        UtilsEmbedded.print(print, "[calculate diff] final diff = " + res);

        return res;
    }

    /**
     * Re-centres a track position using the points within maxGroundLeft/2 of its X, inclusive.
     * Returns their mean X, their lowest Y and the input Z, or null when there is no input or no
     * point in the window.
     */
    protected static OPoint3D moveTrackY(List<Coord3dDouble> coords, OPoint3D iX, double maxGroundLeft){
        if(coords == null || coords.isEmpty()) return null;

        List<Coord3dDouble> xCoords = new ArrayList<>();

        for(Coord3dDouble coord : coords){
            if(Math.abs(coord.getX() - iX.getX()) <= maxGroundLeft * 0.5){
                xCoords.add(coord);
            }
        }

        if(xCoords.isEmpty()) return null;

        SpatialBounds bds = PointsUtils.getBounds(xCoords);

        double avgX = 0;
        for(Coord3dDouble c : xCoords){
            avgX += c.getX();
        }

        avgX = avgX / (1.0 * xCoords.size());

        // Y is the lowest point in the window, so the track settles on the bottom of the groove,
        // with Z carried over from the input.
        OPoint3D res = new OPoint3D(avgX, bds.getMinY(), iX.getZ(), true);

        return res;
    }

    /**
     * Fit a rail to the given distance
     * @param lastValid last good detected rail
     * @param coords coordinates
     * @param corners corners of the cell
     * @param trackDistance distance for adjusting
     * @return fit rail if any
     */
    protected static RailSegmentEmbedded fitToDistance(RailSegmentEmbedded lastValid, List<Coord3dDouble> coords,
                                          Coord3dDouble[] corners, double trackDistance, RailDetector rd){

        // Rebuilds the tracks of lastValid inside the current cell with the rails set
        // trackDistance apart. In each cutting plane one rail is anchored where lastValid crosses
        // it and the other placed trackDistance away; the anchor whose pair has the larger
        // combined groove depth wins.
        double maxDistEmbeddedLeft = rd.params._railTrackWidth;
        double yRange = rd.params._railTrackContext;

        //Planes
        OPoint3D A1 = OPoint3D.fromCoordinate(corners[0], true);
        OPoint3D B1 = OPoint3D.fromCoordinate(corners[3], true);
        OPoint3D A2 = new OPoint3D(A1.getX(), A1.getY(), A1.getZ() + 1, true);

        OPlane3D pl1 = new OPlane3D(A1, B1, A2);

        OPoint3D A1b = OPoint3D.fromCoordinate(corners[1], true);
        OPoint3D B1b = OPoint3D.fromCoordinate(corners[2], true);
        OPoint3D A2b = new OPoint3D(A1b.getX(), A1b.getY(), A1b.getZ() + 1, true);

        OPlane3D pl2 = new OPlane3D(A1b, B1b, A2b);

        //planes normalized
        OPlane3D pl1n = PlaneUtils.normalizePlane(pl1);
        OPlane3D pl2n = PlaneUtils.normalizePlane(pl2);

        //select points contained in first and last plane
        double planeThreshold = 0.3 * rd.params._segmentLength;

        // Slab half-thickness is 30% of _segmentLength: a length of 1.0 gives 0.3.
        List<Coord3dDouble> firstPlaneCoords = new ArrayList<>();
        List<Coord3dDouble> secondPlaneCoords = new ArrayList<>();

        List<Coord3dDouble> firstPlaneCoordsConverted = new ArrayList<>();
        List<Coord3dDouble> secondPlaneCoordsConverted = new ArrayList<>();

        for(Coord3dDouble c : coords){
            // The converted lists feed the scoring and re-centring below; the else-if puts each
            // point in at most one plane list.
            if (pl1n.getDistance(OPoint3D.fromCoordinate(c, true)) <= planeThreshold) {
                //close, put them in a set
                firstPlaneCoordsConverted.add(PlaneUtils.convertToPlaneCoordinate(pl1n, c));
            } else if (pl2n.getDistance(OPoint3D.fromCoordinate(c, true)) <= planeThreshold) {
                //close, put them in a set
                secondPlaneCoordsConverted.add(PlaneUtils.convertToPlaneCoordinate(pl2n, c));
            }

            if (pl1n.getDistance(OPoint3D.fromCoordinate(c, true)) <= planeThreshold) {
                //close, put them in a set
                firstPlaneCoords.add(c);
            } else if (pl2n.getDistance(OPoint3D.fromCoordinate(c, true)) <= planeThreshold) {
                //close, put them in a set
                secondPlaneCoords.add(c);
            }
        }

        // lastValid's tracks crossing the two planes give the four anchor candidates, converted to
        // plane coordinates below.
        OPoint3D trackA = pl1n.getLineIntersection(lastValid.leftTrack);
        OPoint3D trackB = pl1n.getLineIntersection(lastValid.rightTrack);

        OPoint3D trackC = pl2n.getLineIntersection(lastValid.leftTrack);
        OPoint3D trackD = pl2n.getLineIntersection(lastValid.rightTrack);

        trackA = PlaneUtils.convertToPlanePoint(pl1n, trackA);
        trackB = PlaneUtils.convertToPlanePoint(pl1n, trackB);

        trackC = PlaneUtils.convertToPlanePoint(pl2n, trackC);
        trackD = PlaneUtils.convertToPlanePoint(pl2n, trackD);

        //prolong A-B and D-C
        OPoint3D abIntExt;
        // abIntExt keeps A and puts its partner trackDistance away on B's side, at B's height: A.x
        // 2.0, B.x 3.5 and distance 1.435 give 3.435. baIntExt keeps B instead and gives 2.065.
        if(trackB.getX() > trackA.getX()){
            abIntExt = new OPoint3D(trackA.getX() + trackDistance, trackB.getY(), 0, true);
        } else {
            abIntExt = new OPoint3D(trackA.getX() - trackDistance, trackB.getY(), 0, true);
        }

        OPoint3D cdIntExt;
        if(trackD.getX() > trackC.getX()){
            cdIntExt = new OPoint3D(trackC.getX() + trackDistance, trackD.getY(), 0, true);
        } else {
            cdIntExt = new OPoint3D(trackC.getX() - trackDistance, trackD.getY(), 0, true);
        }

        //prolong B-A and C-D
        OPoint3D baIntExt;
        if(trackA.getX() > trackB.getX()){
            baIntExt = new OPoint3D(trackB.getX() + trackDistance, trackA.getY(), 0, true);
        } else {
            baIntExt = new OPoint3D(trackB.getX() - trackDistance, trackA.getY(), 0, true);
        }

        OPoint3D dcIntExt;
        if(trackC.getX() > trackD.getX()){
            dcIntExt = new OPoint3D(trackD.getX() + trackDistance, trackC.getY(), 0, true);
        } else {
            dcIntExt = new OPoint3D(trackD.getX() - trackDistance, trackC.getY(), 0, true);
        }

        //combinations
        double aabb = calculateDiffZ2D(firstPlaneCoordsConverted, trackA, maxDistEmbeddedLeft, yRange, false);
        aabb += calculateDiffZ2D(firstPlaneCoordsConverted, abIntExt, maxDistEmbeddedLeft, yRange, false);

        // aabb, summed just above, scores the A-anchored pair; aAbb scores the B-anchored pair.
        // Each is the sum of the groove depths at both points.
        double aAbb = calculateDiffZ2D(firstPlaneCoordsConverted, baIntExt, maxDistEmbeddedLeft, yRange, false);
        aAbb += calculateDiffZ2D(firstPlaneCoordsConverted, trackB, maxDistEmbeddedLeft, yRange, false);

        double ccdd = calculateDiffZ2D(secondPlaneCoordsConverted, trackC, maxDistEmbeddedLeft, yRange, false);
        ccdd += calculateDiffZ2D(secondPlaneCoordsConverted, cdIntExt, maxDistEmbeddedLeft, yRange, false);

        double cCdd = calculateDiffZ2D(secondPlaneCoordsConverted, dcIntExt, maxDistEmbeddedLeft, yRange, false);
        cCdd += calculateDiffZ2D(secondPlaneCoordsConverted, trackD, maxDistEmbeddedLeft, yRange, false);

        OPoint3D[] pointsA = null;
        OPoint3D[] pointsB = null;

        // The 0.5 factors cancel, and equal scores pick the B- or D-anchored pair; index 0 always
        // stays on the left-rail side and index 1 on the right.
        if(0.5*aabb > 0.5*aAbb){
            pointsA = new OPoint3D[] {trackA, abIntExt};
        } else {
            pointsA = new OPoint3D[] {baIntExt, trackB};
        }

        if(0.5*ccdd > 0.5*cCdd){
            pointsB = new OPoint3D[] {trackC, cdIntExt};
        } else {
            pointsB = new OPoint3D[] {dcIntExt, trackD};
        }

        //move points to most probable track
        pointsA[0] = moveTrackY(firstPlaneCoordsConverted, pointsA[0], maxDistEmbeddedLeft);
        pointsA[1] = moveTrackY(firstPlaneCoordsConverted, pointsA[1], maxDistEmbeddedLeft);
        pointsB[0] = moveTrackY(secondPlaneCoordsConverted, pointsB[0], maxDistEmbeddedLeft);
        pointsB[1] = moveTrackY(secondPlaneCoordsConverted, pointsB[1], maxDistEmbeddedLeft);

        //to 0

        try {
            // moveTrackY can return null; the catch then skips the Z reset for that entry only.
            pointsA[0].setZ(0);
        } catch (Exception e){

        }

        try {
            pointsA[1].setZ(0);
        } catch (Exception e){

        }

        try {
            pointsB[0].setZ(0);
        } catch (Exception e){

        }

        try {
            pointsB[1].setZ(0);
        } catch (Exception e){

        }

        //to 3D coordinates
        try {
            // If the conversion throws, pointsA keeps its previous contents.
            pointsA = PlaneUtils.convertFromPlanePoints(pl1n, pointsA);
        } catch (Exception e){

        }

        try {
            pointsB = PlaneUtils.convertFromPlanePoints(pl2n, pointsB);
        } catch (Exception e){

        }

        //build lines

        if(pointsA[0] == null){
            // Missing points fall back to lastValid's endpoints: point0 for the start plane,
            // point1 for the end plane.
            pointsA[0] = lastValid.leftTrack.getPoint0();
        }

        if(pointsA[1] == null){
            pointsA[1] = lastValid.rightTrack.getPoint0();
        }

        if(pointsB[0] == null){
            pointsB[0] = lastValid.leftTrack.getPoint1();
        }

        if(pointsB[1] == null){
            pointsB[1] = lastValid.rightTrack.getPoint1();
        }

        // The lines are then trimmed to the cell's Y span and their spacing corrected; the new
        // segment gets no edge lines.
        OLine3D[] newLines = new OLine3D[]{
                OLine3D.fromPoints(pointsA[0], pointsB[0]),
                OLine3D.fromPoints(pointsA[1], pointsB[1])
        };

        //adjust so that distRails are the same

        newLines = adjustLinePairWidth(newLines, coords, trackDistance, maxDistEmbeddedLeft);

        //build new segment

        return new RailSegmentEmbedded(newLines[0], newLines[1], 0, coords, maxDistEmbeddedLeft);
    }

    private static OLine3D[] adjustLinePairWidth(OLine3D[] newLines, List<Coord3dDouble> coords, double trackDistance,
                                                 double maxDistEmbeddedLeft) {

        SpatialBounds zBounds = PointsUtils.getBounds(coords);


        OLine3D first;
        OLine3D second;

        if(newLines[0].getPoint1().getY() > newLines[0].getPoint0().getY()){
            //left to right
            first = new OLine3D(newLines[0].getPoint(newLines[0].getPointAtY(zBounds.getMinY())),
                    newLines[0].getPoint(newLines[0].getPointAtY(zBounds.getMaxY())), false);

            second = new OLine3D(newLines[1].getPoint(newLines[1].getPointAtY(zBounds.getMinY())),
                    newLines[1].getPoint(newLines[1].getPointAtY(zBounds.getMaxY())), false);
        } else {
            //right to left
            first = new OLine3D(newLines[0].getPoint(newLines[0].getPointAtY(zBounds.getMaxY())),
                    newLines[0].getPoint(newLines[0].getPointAtY(zBounds.getMinY())), false);

            second = new OLine3D(newLines[1].getPoint(newLines[1].getPointAtY(zBounds.getMaxY())),
                    newLines[1].getPoint(newLines[1].getPointAtY(zBounds.getMinY())), false);
        }


        double midPointDistance = first.getPoint(0.5).getDistance(second.getPoint(0.5));

        double shift = Math.abs(midPointDistance - trackDistance);

        if(shift > 0.01){
            //something needs to be done
            //select two sets of coordinates that are close to respective tracks

            List<Coord3dDouble> firstTrState = new ArrayList<>();
            List<Coord3dDouble> secondTrState = new ArrayList<>();

            for(Coord3dDouble c : coords){
                double firstDist = distanceToLine(first, c);

                double secondDist = distanceToLine(second, c);

                if(firstDist < maxDistEmbeddedLeft){
                    //belongs to first
                    firstTrState.add(c);
                } else if(secondDist < maxDistEmbeddedLeft){
                    //belongs to second
                    secondTrState.add(c);
                }
            }

            double avgFirst = Statistics.getAverageZ(firstTrState);
            double avgSecond = Statistics.getAverageZ(secondTrState);

            //nudge the second line along x
            if(first.getPoint0().getX() < second.getPoint0().getX()){
                // The sign follows which line starts at lower X, so the second line moves away
                // from the first when the gap is too small and toward it when too large.
                second = shiftLineX(second, trackDistance - midPointDistance);
            } else {
                second = shiftLineX(second, -1.0 * (trackDistance - midPointDistance));
            }
        }

        return new OLine3D[] {first, second};
    }

    /**
     * 3D distance from the coordinate to its projection on the line.
     */
    private static double distanceToLine(OLine3D line, Coord3dDouble coordinate) {
        OPoint3D op = OPoint3D.fromCoordinate(coordinate, false);

        OPoint3D projection = line.getProjectionPoint(op);

        return projection.getDistance(op);
    }

    /**
     * Builds a new line with both endpoints moved by shift in X; Y and Z stay the same.
     */
    private static OLine3D shiftLineX(OLine3D line, double shift) {
        OPoint3D iPoint0 = line.getPoint0();
        OPoint3D iPoint1 = line.getPoint1();

        OPoint3D pnPoint0 = new OPoint3D(iPoint0.getX() + shift, iPoint0.getY(), iPoint0.getZ(), false);
        OPoint3D pnPoint1 = new OPoint3D(iPoint1.getX() + shift, iPoint1.getY(), iPoint1.getZ(), false);

        return new OLine3D(pnPoint0, pnPoint1, false);
    }

    /**
     * Keeps points within xRange of the track in plane X (inclusive) and strictly within yRange in
     * plane Y, takes their largest cluster and returns three edge points; returns null when no
     * cluster is found.
     */
    private static Coord3dDouble[] findTrackCoords(OPoint3D track, List<Coord3dDouble> sortedCoords, double xRange, double yRange, double dbscanDistance, RailDetector rd){
        List<Coord3dDouble> valid = new ArrayList<>();

        for(Coord3dDouble cd : sortedCoords){
            if(Math.abs(track.getX() - cd.getX()) <= xRange){
                if(Math.abs(track.getY() - cd.getY()) < yRange){
                    valid.add(cd);
                }
            }
        }

        //call clustering

        List<Coord3dDouble> edges = getLargestCluster(valid, dbscanDistance, rd);

        if(edges == null) return null;

        Coord3dDouble[] result = extractCornerCoords(edges);

        return result;
    }

    /**
     * Picks from the cluster the points nearest in 2D to the bottom-left, bottom-centre and
     * bottom-right of its bounding box (lowest Y), the first found winning ties. It sets their Z
     * to 0 and replaces the middle pick with a new point at the mean X of the outer two and the
     * centre pick's Y: outer X of 1.00 and 1.08 give a middle X of 1.04.
     */
    private static Coord3dDouble[] extractCornerCoords(List<Coord3dDouble> edges) {
        //for each corner, select a face coordinate
        SpatialBounds bounds = PointsUtils.getBounds(edges);

        Coord2dDouble A = new Coord2dDouble(bounds.getMinX(), bounds.getMinY());
        Coord2dDouble B = new Coord2dDouble(bounds.getCenterX(), bounds.getMinY());
        Coord2dDouble C = new Coord2dDouble(bounds.getMaxX(), bounds.getMinY());

        Coord3dDouble[] found = new Coord3dDouble[] {null, null, null};
        double[] minDist = new double[] {0, 0, 0};

        for(Coord3dDouble cd : edges){
            double dist = CoordinateUtils.distance2D(cd, A);
            if(found[0] == null || dist < minDist[0]){
                found[0] = cd;
                minDist[0] = dist;
            }

            dist = CoordinateUtils.distance2D(cd, B);
            if(found[1] == null || dist < minDist[1]){
                found[1] = cd;
                minDist[1] = dist;
            }

            dist = CoordinateUtils.distance2D(cd, C);
            if(found[2] == null || dist < minDist[2]){
                found[2] = cd;
                minDist[2] = dist;
            }
        }

        found[0].setZ(0);
        found[1].setZ(0);
        found[2].setZ(0);

        // A new coordinate is built rather than the picked one moved, so the cluster point chosen
        // for the centre keeps its own X.
        found[1] = new Coord3dDouble(0.5 * (found[0].getX() + found[2].getX()), found[1].getY(), 0);

        //WARNING: ABC IS NOT EQUAL TO FIRST PLANE CORNERS

        return found;
    }

    /**
     * Same search as findTrackCoords, but also returns null when the cluster's bounds are invalid.
     */
    protected static Coord3dDouble[] findTrackPoints(OPoint3D track, List<Coord3dDouble> sortedCoords, double xRange, double yRange, double dbscanDistance, RailDetector rd){
        List<Coord3dDouble> valid = new ArrayList<>();

        for(Coord3dDouble cd : sortedCoords){
            if(Math.abs(track.getX() - cd.getX()) <= xRange){
                if(Math.abs(track.getY() - cd.getY()) < yRange){
                    valid.add(cd);
                }
            }
        }

        //call clustering

        List<Coord3dDouble> edges = getLargestCluster(valid, dbscanDistance, rd);

        if(edges == null) return null;

        return extractCornerCoordsValidated(edges);
    }

    /**
     * Clusters in 2D with dbscanDistance and 1 as Clustering's third argument, then returns the
     * biggest cluster, keeping the first one on equal sizes; returns null when there are no
     * clusters.
     */
    private static List<Coord3dDouble> getLargestCluster(List<Coord3dDouble> valid, double dbscanDistance, RailDetector rd) {
        List<List<Coord3dDouble>> edgeSet = Clustering.getClusters2D(valid, dbscanDistance, 1, rd.getProgressMonitor());

        if(edgeSet == null || edgeSet.isEmpty()) return null;

        //get largest cluster
        List<Coord3dDouble> largestCluster = null;
        for(List<Coord3dDouble> lc : edgeSet){
            if(largestCluster == null || largestCluster.size() < lc.size()){
                largestCluster = lc;
            }
        }

        return largestCluster;
    }

    /**
     * Same edge-point picking as extractCornerCoords, but returns null first when the bounds are
     * invalid.
     */
    private static Coord3dDouble[] extractCornerCoordsValidated(List<Coord3dDouble> edges) {
        //for each corner, select a face coordinate
        SpatialBounds bounds = PointsUtils.getBounds(edges);

        if(bounds.isInvalid()){
            return null;
        }

        Coord2dDouble A = new Coord2dDouble(bounds.getMinX(), bounds.getMinY());
        Coord2dDouble B = new Coord2dDouble(bounds.getCenterX(), bounds.getMinY());
        Coord2dDouble C = new Coord2dDouble(bounds.getMaxX(), bounds.getMinY());

        Coord3dDouble[] found = new Coord3dDouble[] {null, null, null};
        double[] minDist = new double[] {0, 0, 0};

        for(Coord3dDouble cd : edges){
            double dist = CoordinateUtils.distance2D(cd, A);
            if(found[0] == null || dist < minDist[0]){
                found[0] = cd;
                minDist[0] = dist;
            }

            dist = CoordinateUtils.distance2D(cd, B);
            if(found[1] == null || dist < minDist[1]){
                found[1] = cd;
                minDist[1] = dist;
            }

            dist = CoordinateUtils.distance2D(cd, C);
            if(found[2] == null || dist < minDist[2]){
                found[2] = cd;
                minDist[2] = dist;
            }
        }

        found[0].setZ(0);
        found[1].setZ(0);
        found[2].setZ(0);

        found[1] = new Coord3dDouble(0.5 * (found[0].getX() + found[2].getX()), found[1].getY(), 0);

        //WARNING: ABC IS NOT EQUAL TO FIRST PLANE CORNERS

        return found;
    }

    /**
     * Sweeps X columns of width xRange from the minimum X. Each column takes every remaining point
     * with X below its upper edge, removes them from the pool, and keeps those whose Y is at most
     * the column's lowest Y plus biggerThan, so each point is judged in exactly one column. Column
     * Ys of 10.00, 10.02 and 10.40 with biggerThan 0.1 keep the first two; xRange must be
     * positive.
     */
    protected static List<Coord3dDouble> cleanCoordinates2D(List<Coord3dDouble> cds, double xRange, double biggerThan){
        if(cds == null || cds.isEmpty()) return new ArrayList<>();

        //rule: under x-range, take lower good z as origin, if distance is big, delete

        SpatialBounds bounds = PointsUtils.getBounds(cds);

        List<Coord3dDouble> all = new ArrayList<>(cds);

        List<Coord3dDouble> result = new ArrayList<>();

        // The last column starts at or before maxX and ends after it, so every point falls into
        // some column.
        for(double x = bounds.getMinX(); x <= bounds.getMaxX(); x += xRange){

            List<Coord3dDouble> coordinates = new ArrayList<>();
            Double min = null;

            for(Coord3dDouble cd : all){
                if(cd.getX() >= x + xRange){
                    continue;
                }

                coordinates.add(cd);

                // An empty column leaves min null, but then no point is tested against it below,
                // so the unboxing never runs.
                if(min == null || cd.getY() < min){
                    min = cd.getY();
                }
            }

            all.removeAll(coordinates);

            for(Coord3dDouble cd : coordinates){
                if(cd.getY() <= min + biggerThan){
                    result.add(cd);
                }
            }
        }

        return result;
    }


    /**
     * Midpoints of both tracks as 3D spatial points, left first.
     */
    protected List<SpatialPoint> getIntermediateResults(){
        return Arrays.asList(SpatialPoint.create(CoordinateModel.CM_3D, leftTrack.getPoint(0.5).getCoordinate()),
                SpatialPoint.create(CoordinateModel.CM_3D, rightTrack.getPoint(0.5).getCoordinate()));
    }
}
