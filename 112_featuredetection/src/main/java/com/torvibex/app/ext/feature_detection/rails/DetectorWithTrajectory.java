/*
 * Detects a rail track in a point cloud by stepping along a trajectory obtained from the
 * RailDetector, starting from a three-coordinate template. detect and extendDetection both load
 * the trajectory, keep points near the template, fit a first segment, then repeat: offset the left
 * and right tracks from the trajectory in a plane perpendicular to it, move ahead by one step,
 * fetch points around the predicted tracks, and fit a new segment there. Accepted segments go into
 * the shared rail field. Missed steps and bad rail spacing are counted until a limit stops the
 * walk, after which the rail is finalized and optionally snapped. Only detect hands the rail to
 * the detector.
 */
package com.torvibex.app.ext.feature_detection.rails;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.PlaneUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Vector;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DetectorWithTrajectory {
    /**
     * Built by detect or createGenericSegment, extended in place by extendDetection and returned
     * by getRail; it stays null until one of those reaches rail construction.
     */
    private Rail rail;
    /**
     * Source of every tuning value in params, of the point cloud, the trajectory, cancellation
     * polling and the final addRail call.
     */
    private RailDetector detector;
    /**
     * Reloaded from the detector at the start of each detect or extendDetection call.
     */
    private Trajectory trajectory;

    /**
     * Only stores the detector; nothing is read from it until detect or extendDetection runs.
     */
    public DetectorWithTrajectory(RailDetector boundingRail){
        detector = boundingRail;
    }

    /**
     * Detect a rail track given a bounding template as input.
     *
     * @param bounds Detection template: array of three Coord3dDouble to be used as: center track of lower rail, center track of upper rail, width of the track.
     * @param tags Map receiving tags about the detection, may be null.
     */
    protected void detect(Coord3dDouble[] bounds, Map<String, Object> tags){
        // All tuning values are read once per call, so changing params during a run has no effect
        // on that run.
        double maxElevation = detector.params._marginWindowsZ;
        double windowSize = detector.params._marginWindows;
        double windowsThickness = detector.params._planeThickness;
        double step = detector.params._trajectoryStep;
        double trackWidth = detector.params._railTrackWidth;
        String centerTrackPoint = detector.params._selectionTrackPoint;
        double maxTrackError = detector.params._distPrintPoints;
        double trackCenterLineSmoothWin = detector.params._smoothMargin;
        double maxTrackSpaceError = detector.params._variation_dist_tracks_max;
        int maxNullSegments = detector.params._missedSegmentsMax;
        boolean trajectoryFixedOffset = detector.params._trajectoryFixedOffset;
        String cloudFilter = detector.params._pointCloudSelection;

        // 0)  Try to retrieve trajectory, case of failure (i.e. trajectory absent): stop process
        try {
            // A thrown exception is printed and not rethrown; the null check below then decides
            // whether detection continues.
            trajectory = Trajectory.getTrajectory(detector);
        } catch (Exception ex){
            ex.printStackTrace();
        }
        if (trajectory == null) {
            Message.print("DetectorRails","No trajectory received.");
            return;
        }

        // 1) Get trajectory line and trajectory bounding rectangle
        // Info: if points not inside rectangle then they are not taken into account by the algorithm
        Message.print("DetectorRails","Starting detection of rail track using trajectory.");

        // Set orientation of trajectory
        trajectory.setDetectionDirection(bounds);

        // A null rectangle ends detection with no rail created and nothing given to the detector.
        SPath lRect = trajectory.getBoundsSegment(bounds);
        if (lRect == null) return;

        // 2) Get point cloud points located inside rectangle
        List<Coord3dDouble> pointCloud = getCloudPointsNearSegment(bounds, lRect, maxElevation);

        // With no usable points no segment can be fitted. The tag is written only when a cloud
        // filter is configured and a tag map was supplied, so a null map is allowed.
        if(pointCloud.isEmpty()){
            if(cloudFilter != null && tags != null) {
                tags.put("limit_point_cloud_selection", true);
            }
            return;
        }

        // 3) Detect first segment
        int index = trajectory.getTrajectoryLine(null, OPoint3D.fromCoordinate(bounds[0], true));
        OLine3D trajectoryLine = trajectory.getTrajectoryLine(index);
        boolean detectionTrackIsTrajectoryTrack = Utils.detectionTrackIsTrackOfTrajectory(trajectoryLine, bounds);  // determine if detection track is track of trajectory

        // Detection track is different from trajectory track
        if(!detectionTrackIsTrajectoryTrack) {
            // When the template track is not the trajectory's own track, a constant offset would
            // not follow it, so offsets are recomputed and averaged at each step instead.
            trajectoryFixedOffset = false;
        }

        // On failure a one-segment rail is built straight from the template; detect then returns
        // without finalizing it or passing it to the detector.
        RailSegmentTrajectory firsSeg = RailSegmentTrajectory.detectRailSegment0(pointCloud, bounds, trajectoryLine, index, this.detector);

        // 3 bis) first segment not found:
        if (firsSeg == null) {
            createGenericSegment(bounds);
            return;
        }

        // 4) Constructs a new rail
        double targetTrackSpace = firsSeg.getDistRails();

        rail = new Rail(firsSeg);

        RailSegmentTrajectory currentSeg = firsSeg;
        RailSegmentTrajectory seg;
        OPoint3D newLeftTrack = OPoint3D.create();
        OPoint3D newRightTrack = OPoint3D.create();
        OPoint3D trajectoryPoint;

        OLine3D temptlineG = OLine3D.create();

        Vector leftTrackVector = null;
        Vector rightTrackVector = null;

        OPoint3D previousTrajectoryPoint = null;
        OPoint3D previousLeftTrack = null;

        // Two-slot history of earlier offset vectors per track, read by getAverageVector and then
        // refreshed by updatePrevious.
        Vector[] leftTrackPrevDistances = new Vector[2];
        Vector[] rightTrackPrevDistances = new Vector[2];

        int iterNb = 0;

        // Consecutive missed steps and consecutive spacing mismatches; their sum is compared with
        // maxNullSegments to end the walk.
        int numberOfNullSegments = 0;
        int numberOfDashLines = 0;

        // Rail detection
        while(true){
            iterNb++;  // Number of the segment being analyzed

            // The monitor is polled every 10th iteration only, so a stop request can take up to
            // ten more steps to be seen.
            if(iterNb % 10 == 0) {

                if (detector.monitorStopOrCancel()) break;
            }

            if (iterNb % 50 == 0){
                Message.print("DetectorRails","Number of segments of detected track: " + rail.getSegmentCount());
            }

            // 4.2) 1st step: Select the trajectory point
            // Calculates trajectory value based on previous trajectory value
            Utils.print(false, "[detect] while w " + iterNb);

            // The base point and line index come from the last accepted segment, not from the
            // prediction of a missed step, so misses never move the starting point.
            trajectoryPoint = currentSeg.getTrajectoryPoint();

            index = currentSeg.getTrajectoryLineIndex();
            temptlineG = trajectory.getTrajectoryLine(index);

            if (temptlineG == null){
                Message.print("DetectorRails","Detection stopped, trajectory line is null. ");
                break;
            }

            // 4.3) 2nd step: Get images with projected trajectory points as origin (origin and vector for mirror transformation)
            OPlane3D perpendicularPlane = Trajectory.getPerpendicularPlane(temptlineG, trajectoryPoint);

            OPoint3D currentLeftTrack = currentSeg.getLeftTrack();
            OPoint3D currentRightTrack = currentSeg.getRightTrack();

            Vector leftDistVector,rightDistVector;

            if(trajectoryFixedOffset) {

                // With a fixed offset the vectors are taken once, from the first segment, and
                // reused unchanged at every later step.
                if (leftTrackVector == null) {
                    leftTrackVector = Vector.fromOPoints3D(
                        PlaneUtils.convertToPlanePoint(perpendicularPlane, trajectoryPoint),
                        PlaneUtils.convertToPlanePoint(perpendicularPlane, currentLeftTrack));

                    rightTrackVector = Vector.fromOPoints3D(
                        PlaneUtils.convertToPlanePoint(perpendicularPlane, trajectoryPoint),
                        PlaneUtils.convertToPlanePoint(perpendicularPlane, currentRightTrack));
                }

                leftDistVector = leftTrackVector;
                rightDistVector = rightTrackVector;

            }
            else {

                //Define vectors distance from trajectory to track 1 (left) and track 2 (right)
                Vector leftVect = Vector.fromOPoints3D(PlaneUtils.convertToPlanePoint(perpendicularPlane, trajectoryPoint),
                    PlaneUtils.convertToPlanePoint(perpendicularPlane, currentLeftTrack));

                Vector rightVect = Vector.fromOPoints3D(PlaneUtils.convertToPlanePoint(perpendicularPlane, trajectoryPoint),
                    PlaneUtils.convertToPlanePoint(perpendicularPlane, currentRightTrack));

                // The average uses the history before the current vector is added, then the
                // history is updated for the next step.
                leftDistVector = Utils.getAverageVector(leftVect, leftTrackPrevDistances);
                rightDistVector = Utils.getAverageVector(rightVect, rightTrackPrevDistances);

                Utils.updatePrevious(leftTrackPrevDistances, leftVect);
                Utils.updatePrevious(rightTrackPrevDistances, rightVect);
            }

            // 4.3.1. Find new location of trajectory
            double d = temptlineG.getProjection(trajectoryPoint) + (numberOfNullSegments + 1)*LineUtils.convertToLineDistance(temptlineG, step);

            /* 4.3.1.1: Handles correctly changing trajectory line */
            OPoint3D nextTrajectoryPoint = temptlineG.getPoint(d);  // Chercher nouveau point sur le trajectoire selon la distance trouvee
            OPlane3D nextPerpendicularPlane;
            // A parameter above 1 is treated as beyond the current trajectory line, so the line
            // holding the new point is looked up from the current index and the point is projected
            // onto that line.
            if (d > 1){
                index = trajectory.getTrajectoryLine(index, nextTrajectoryPoint);

                temptlineG = trajectory.getTrajectoryLine(index);
                if (temptlineG == null){
                    Message.print("DetectorRails","Detection stopped, trajectory line is null.");
                    break;
                } else {
                    nextPerpendicularPlane = Trajectory.getPerpendicularPlane(temptlineG, nextTrajectoryPoint);
                    nextTrajectoryPoint = temptlineG.getProjectionPoint(nextTrajectoryPoint);
                }
            } else {
                nextPerpendicularPlane = Trajectory.getPerpendicularPlane(temptlineG, nextTrajectoryPoint);
            }

            //Define next points
            OPoint3D planeTrajectoryPoint = PlaneUtils.convertToPlanePoint(nextPerpendicularPlane, nextTrajectoryPoint);

            OPoint3D newPlaneTrackLeft = Utils.movePoint(planeTrajectoryPoint, leftDistVector);
            OPoint3D newPlaneTrackRight = Utils.movePoint(planeTrajectoryPoint, rightDistVector);

            //Define points in map coordinate system
            OPoint3D mapTrackLeft = PlaneUtils.convertFromPlanePoint(nextPerpendicularPlane, newPlaneTrackLeft);
            OPoint3D mapTrackRight = PlaneUtils.convertFromPlanePoint(nextPerpendicularPlane, newPlaneTrackRight);
            // newLeftTrack and newRightTrack are reused objects each step; they carry the
            // predicted tracks into detectRailSegment.
            mapTrackLeft.copyTo(newLeftTrack);
            mapTrackRight.copyTo(newRightTrack);

            // 4.3.2. Constructs new segment
            SPath segRect = Trajectory.getBoundsSegment(LineUtils.to2D(temptlineG), mapTrackLeft, mapTrackRight, windowSize, windowsThickness);
            pointCloud = getCloudPointsNearSegment(
                new Coord3dDouble[]{mapTrackLeft.getCoordinate(), mapTrackRight.getCoordinate()},
                segRect, maxElevation);

            // A null result means no segment was found near the prediction; it is counted as a
            // miss below.
            seg = RailSegmentTrajectory.detectRailSegment(pointCloud, temptlineG, index,
                nextPerpendicularPlane, newLeftTrack, newRightTrack, this.detector);

            if (seg != null) {
                double recentSpace = seg.getDistRails();

                // Verify result correctness
                // If distance between tracks differs too much from target distance: refit segment to target distance
                if(Math.abs(targetTrackSpace - recentSpace) - (trackWidth*.5) > maxTrackSpaceError + trackWidth) {
                    Message.print("DetectorRails","Segment " + iterNb + ": Distance between tracks different from target distance. Target distance between tracks: " + targetTrackSpace + 
                            "; distance between tracks: " + recentSpace + 
                            "; \tmaximum variation: " + maxTrackSpaceError + ".");
                    // Each mismatch shares the same budget as missed steps, so a run of refitted
                    // segments cannot continue without limit.
                    numberOfDashLines += 1;
                    if(numberOfDashLines + numberOfNullSegments > maxNullSegments) {
                        Message.print("DetectorRails","Segment " + iterNb + ": Detection stopped: maximum number of consecutive null segments reached.");
                        // Drops the refitted segments of the current mismatch run; the current
                        // segment has not been added yet, so one fewer than the count is removed.
                        rail.removeLast(numberOfDashLines - 1);
                        break;
                    } else {
                        Message.print("DetectorRails","Segment " + iterNb + ": Find new segment using target distance between rail tracks.");
                        // Refit forced to the reference spacing; a null return falls through and
                        // is handled as a miss.
                        seg = RailSegmentTrajectory.fitToDistance(seg, pointCloud, temptlineG, index,
                            nextPerpendicularPlane, targetTrackSpace, this.detector);
                    }
                } else numberOfDashLines = 0;
            }

            if (seg != null) {
                // An accepted segment clears the miss count, is appended, and becomes the base for
                // the next step.
                numberOfNullSegments = 0;
                rail.add(seg);

                currentSeg = seg;
            } else {
                numberOfNullSegments += 1;
                // Example with maxNullSegments 3 and no mismatches: misses one to three only log,
                // the fourth gives 4 > 3 and stops. The mismatched segments of the current run are
                // removed as well.
                if ((numberOfNullSegments + numberOfDashLines) > maxNullSegments) {
                    Message.print("DetectorRails","Segment " + iterNb + ": Detection stopped: maximum number of consecutive null segments reached.");
                    rail.removeLast(numberOfDashLines);
                    break;
                } else {
                    Message.print("DetectorRails","Segment " + iterNb + ": Null segment found.");
                }
            }
        }

        // When monitorCancel reports true the rail is neither finalized nor handed to the
        // detector; any other loop exit continues below.
        if(detector.monitorCancel()) return;

        // Turns the collected segments into the final track using the track point selection mode,
        // print distance and smoothing window.
        rail.finalizeRail(centerTrackPoint, maxTrackError, trackCenterLineSmoothWin);

        if (detector.params._snappedRail) {
            Coordinate SnappedPoint = null;
            if (detector.params._snappedCenterCoordinate == null) Message.print("DetectorRails","No coordinate received to snap center line.");
            else Message.print("DetectorRails","Coordinate received to snap center line.");
            try {
                // A null snap coordinate or a failed CRS transform throws here, the exception is
                // swallowed and SnappedPoint stays null, which is still passed on to the snapping
                // step.
                SnappedPoint  = detector.params._snappedCenterCoordinate.transformTo(detector.DETECTOR_CRS).getCoordinate();
            } catch (Exception ignored) {}

            rail.snapToStartCoordinates(bounds, SnappedPoint);

        }

        // Only detect registers the rail with the detector.
        detector.addRail(rail);

    }

    /**
     * Repeats the stepping walk from a new template but appends to the existing rail field without
     * registering it. Unlike detect, it does not stop on an empty point cloud, does not add its
     * first segment to the rail, and finalizes even after cancellation. If no first segment is
     * found, createGenericSegment replaces the rail field with a new one-segment rail.
     */
    protected void extendDetection(Coord3dDouble[] bounds){
        // All tuning values are read once per call, so changing params during a run has no effect
        // on that run.
        double maxElevation = detector.params._marginWindowsZ;
        double windowSize = detector.params._marginWindows;
        double windowsThickness = detector.params._planeThickness;
        double step = detector.params._trajectoryStep;
        double trackWidth = detector.params._railTrackWidth;
        String centerTrackPoint = detector.params._selectionTrackPoint;
        double maxTrackError = detector.params._distPrintPoints;
        double trackCenterLineSmoothWin = detector.params._smoothMargin;
        double maxTrackSpaceError = detector.params._variation_dist_tracks_max;
        int maxNullSegments = detector.params._missedSegmentsMax;
        boolean detectorSnapped = detector.params._snappedRail;
        // May be forced to false below when the template track is not the trajectory's track, so
        // offsets are then recomputed each step.
        boolean trajectoryFixedOffset = detector.params._trajectoryFixedOffset;

        // 0)  Try to retrieve trajectory, case of failure (i.e. trajectory absent): stop process
        try {
            // A thrown exception is printed and not rethrown; the null check below then decides
            // whether extension continues.
            trajectory = Trajectory.getTrajectory(detector);
        } catch (Exception ex){
            ex.printStackTrace();
        }

        if (trajectory == null) {
            Message.print("DetectorRails","No trajectory received.");
            return;
        }

        // 1) Get trajectory line and trajectory bounding rectangle
        // Info: if points not inside rectangle then they are not taken into account by the algorithm
        Message.print("DetectorRails","Starting detection of rail track using trajectory.");
        // Orientation is set from the template before the rectangle and line lookups that rely on
        // it.
        trajectory.setDetectionDirection(bounds);
        SPath trajectoryRect = trajectory.getBoundsSegment(bounds);
        // A null rectangle ends the extension with the rail field unchanged.
        if (trajectoryRect == null) return;

        // 2) Detect first segment
        List<Coord3dDouble> pointCloud = getCloudPointsNearSegment(bounds, trajectoryRect, maxElevation);

        int trajectoryIndex = trajectory.getTrajectoryLine(null, OPoint3D.fromCoordinate(bounds[0], true));
        OLine3D trajectoryLine = trajectory.getTrajectoryLine(trajectoryIndex);
        // Used only as the starting base and spacing reference; it is not added to the rail, so
        // the rail grows only from later steps.
        RailSegmentTrajectory firsSeg = RailSegmentTrajectory.detectRailSegment0(pointCloud, bounds, trajectoryLine, trajectoryIndex, this.detector);

        boolean detectionTrackIsTrajectoryTrack = Utils.detectionTrackIsTrackOfTrajectory(trajectoryLine, bounds);  // determine if detection track is track of trajectory
        // Detection track is different from trajectory track
        if(!detectionTrackIsTrajectoryTrack) {
            trajectoryFixedOffset = false;
        }

        if (firsSeg == null) {
            // Create new segment manually
            createGenericSegment(bounds);

            return;
        }

        // 3) Extends the existing rail
        double targetTrackSpace = firsSeg.getDistRails();

        RailSegmentTrajectory currentSeg = firsSeg;
        RailSegmentTrajectory seg;
        OPoint3D newLeftTrack = OPoint3D.create();
        OPoint3D newRightTrack = OPoint3D.create();

        OPoint3D trajectoryPoint;

        OLine3D temptlineG = OLine3D.create();

        OPlane3D perpendicularPlane;
        OPlane3D nextPerpendicularPlane;

        Vector leftTrackVector = null;
        Vector rightTrackVector = null;

        OPoint3D previousTrajectoryPoint = null;
        OPoint3D previousLeftTrack = null;

        // Two-slot history of earlier offset vectors per track, read by getAverageVector and then
        // refreshed by updatePrevious.
        Vector[] leftTrackPrevDistances = new Vector[2];
        Vector[] rightTrackPrevDistances = new Vector[2];

        int iterNb = 0;

        // Consecutive missed steps and consecutive spacing mismatches; their sum is compared with
        // maxNullSegments to end the walk.
        int numberOfNullSegments = 0;
        int numberOfDashLines = 0;

        // Ends only on a monitor stop or cancel, a null trajectory line, or the miss budget being
        // exceeded.
        while(true){
            iterNb++;  // Number of the segment being analyzed

            // The monitor is polled every 10th iteration; the progress message inside prints only
            // on multiples of 50.
            if(iterNb % 10 == 0) {

                if (detector.monitorStopOrCancel()) break;

                if (iterNb % 50 == 0){
                    Message.print("DetectorRails","Number of segments of detected track: " + rail.getSegmentCount());
                }

            }

            // 4.2) 1st step: Select the trajectory point
            // Calculates trajectory value based on previous trajectory value

            Utils.print(false, "[detect] while w " + iterNb);

            // The base point comes from the last accepted segment, so a missed step never moves
            // the starting point of the next attempt.
            trajectoryPoint = currentSeg.getTrajectoryPoint();
            // Unlike detect, the line index is searched again from the segment's trajectory point
            // at each step, starting from the previous index.
            trajectoryIndex = trajectory.getTrajectoryLine(trajectoryIndex, trajectoryPoint);

            temptlineG = trajectory.getTrajectoryLine(trajectoryIndex);
            if (temptlineG == null){
                Message.print("DetectorRails","Detection stopped, trajectory line is null.");
                break;
            }

            // 4.3) 2nd step: Get images with projected trajectory points as origin (origin and vector for mirror transformation)
            perpendicularPlane = Trajectory.getPerpendicularPlane(temptlineG, trajectoryPoint);

            OPoint3D currentLeftTrack = currentSeg.getLeftTrack();
            OPoint3D currentRightTrack = currentSeg.getRightTrack();

            Vector leftDistVector, rightDistVector;

            if(trajectoryFixedOffset) {

                // With a fixed offset the vectors are taken once, from the first segment, and
                // reused unchanged at every later step.
                if (leftTrackVector == null) {
                    leftTrackVector = Vector.fromOPoints3D(
                            PlaneUtils.convertToPlanePoint(perpendicularPlane, trajectoryPoint),
                            PlaneUtils.convertToPlanePoint(perpendicularPlane, currentLeftTrack));

                    rightTrackVector = Vector.fromOPoints3D(
                            PlaneUtils.convertToPlanePoint(perpendicularPlane, trajectoryPoint),
                            PlaneUtils.convertToPlanePoint(perpendicularPlane, currentRightTrack));
                }

                leftDistVector = leftTrackVector;
                rightDistVector = rightTrackVector;

            }
            else {

                //Define vectors distance from trajectory to track 1 (left) and track 2 (right)
                Vector leftVect = Vector.fromOPoints3D(PlaneUtils.convertToPlanePoint(perpendicularPlane, trajectoryPoint),
                    PlaneUtils.convertToPlanePoint(perpendicularPlane, currentLeftTrack));

                Vector rightVect = Vector.fromOPoints3D(PlaneUtils.convertToPlanePoint(perpendicularPlane, trajectoryPoint),
                    PlaneUtils.convertToPlanePoint(perpendicularPlane, currentRightTrack));

                // The average uses the history before the current vector is added, then the
                // history is updated for the next step.
                leftDistVector = Utils.getAverageVector(leftVect, leftTrackPrevDistances);
                rightDistVector = Utils.getAverageVector(rightVect, rightTrackPrevDistances);

                Utils.updatePrevious(leftTrackPrevDistances, leftVect);
                Utils.updatePrevious(rightTrackPrevDistances, rightVect);
            }

            // 4.3.1. Find new location of trajectory
            double d =  temptlineG.getProjection(trajectoryPoint) + (numberOfNullSegments + 1) * LineUtils.convertToLineDistance(temptlineG, step);
            OPoint3D nextTrajectoryPoint = temptlineG.getPoint(d);

            // A parameter above 1 is treated as beyond the current line, so the containing line is
            // found and the point projected onto it.
            if (d > 1){
                trajectoryIndex = trajectory.getTrajectoryLine(trajectoryIndex, nextTrajectoryPoint);

                temptlineG = trajectory.getTrajectoryLine(trajectoryIndex);
                if (temptlineG == null){
                    Message.print("DetectorRails","Detection stopped, trajectory line is null.");
                    break;
                } else {
                    nextPerpendicularPlane = Trajectory.getPerpendicularPlane(temptlineG, nextTrajectoryPoint);
                    nextTrajectoryPoint = temptlineG.getProjectionPoint(nextTrajectoryPoint);
                }
            } else {
                nextPerpendicularPlane = Trajectory.getPerpendicularPlane(temptlineG, nextTrajectoryPoint);
            }

            //Define next points
            OPoint3D planeTrajectoryPoint = PlaneUtils.convertToPlanePoint(nextPerpendicularPlane, nextTrajectoryPoint);
            OPoint3D newPlaneTrackLeft = Utils.movePoint(planeTrajectoryPoint, leftDistVector);
            OPoint3D newPlaneTrackRight = Utils.movePoint(planeTrajectoryPoint, rightDistVector);

            //Define points in map coordinate system
            OPoint3D mapTrackLeft = PlaneUtils.convertFromPlanePoint(nextPerpendicularPlane, newPlaneTrackLeft);
            OPoint3D mapTrackRight = PlaneUtils.convertFromPlanePoint(nextPerpendicularPlane, newPlaneTrackRight);
            // newLeftTrack and newRightTrack are reused objects each step; they carry the
            // predicted tracks into detectRailSegment.
            mapTrackLeft.copyTo(newLeftTrack);
            mapTrackRight.copyTo(newRightTrack);

            // 4.3.2. Constructs new segment
            SPath segRect = Trajectory.getBoundsSegment(LineUtils.to2D(temptlineG), mapTrackLeft, mapTrackRight, windowSize, windowsThickness);

            pointCloud = getCloudPointsNearSegment(
                new Coord3dDouble[]{mapTrackLeft.getCoordinate(), mapTrackRight.getCoordinate()},
                segRect, maxElevation);

            // A null result means no segment was found near the prediction; it is counted as a
            // miss below.
            seg = RailSegmentTrajectory.detectRailSegment(pointCloud, temptlineG, trajectoryIndex,
                    nextPerpendicularPlane, newLeftTrack, newRightTrack, this.detector);

            if (seg != null) {
                double recentSpace = seg.getDistRails();

                // Verify result correctness
                // If distance between tracks differs too much from target distance: refit segment to target distance
                if(Math.abs(targetTrackSpace - recentSpace) -  (trackWidth*.5) > maxTrackSpaceError + trackWidth) {

                    Message.print("DetectorRails","Segment " + iterNb + ": Distance between tracks different from target distance. Target distance between tracks: " + targetTrackSpace +
                                    "; distance between tracks: " + recentSpace +
                                    "; \tmaximum variation: " + maxTrackSpaceError + ".");

                    numberOfDashLines += 1;

                    if(numberOfDashLines + numberOfNullSegments > maxNullSegments ) {

                        Message.print("DetectorRails","Segment " + iterNb + ": Detection stopped: maximum number of consecutive null segments reached.");
                        // Drops the refitted segments of the current mismatch run; the current
                        // segment is not yet in the rail, hence one fewer.
                        rail.removeLast(numberOfDashLines - 1);
                        break;

                    } else {

                        Message.print("DetectorRails","Segment " + iterNb + ": Find new segment using target distance between rail tracks.");
                        // Refit forced to the reference spacing; a null return falls through and
                        // is handled as a miss.
                        seg = RailSegmentTrajectory.fitToDistance(seg, pointCloud, temptlineG, trajectoryIndex,
                                nextPerpendicularPlane, targetTrackSpace, this.detector);

                    }

                } else numberOfDashLines = 0;

            }

            if (seg != null) {
                numberOfNullSegments = 0;
                // An accepted segment clears the miss count, is appended, and becomes the base for
                // the next step.
                rail.add(seg);

                currentSeg = seg;

            } else {
                numberOfNullSegments += 1;
                // Stops once misses plus mismatches exceed the budget, removing the mismatched
                // segments of the current run.
                if ((numberOfNullSegments + numberOfDashLines) > maxNullSegments) {

                    Message.print("DetectorRails","Segment " + iterNb + ": Detection stopped: maximum number of consecutive null segments reached.");
                    rail.removeLast(numberOfDashLines);

                    break;

                } else {

                    Message.print("DetectorRails","Segment " + iterNb + ": Null segment found.");

                }

            }

        }

        // Runs after every loop exit, including cancellation, because no cancel check precedes it
        // here.
        rail.finalizeRail(centerTrackPoint, maxTrackError, trackCenterLineSmoothWin);

        if (detectorSnapped) {

            Coordinate snappedCoord = null;
            if (detector.params._snappedCenterCoordinate == null) Message.print("DetectorRails","No coordinate received to snap center line.");
            else Message.print("DetectorRails","Coordinate received to snap center line.");

            try {
                // A null snap coordinate or a failed transform throws here, the exception is
                // swallowed and snappedCoord stays null, which is still passed on to the snapping
                // step.
                snappedCoord  = detector.params._snappedCenterCoordinate.transformTo(detector.DETECTOR_CRS).getCoordinate();
            } catch (Exception ignored) {}

            rail.snapToStartCoordinates(bounds, snappedCoord);

        }

    }



    /**
     * Get point cloud coordinates within a distance of the centerline of the detected segment.
     *
     * @param bounds Coordinates representing the coordinates of the detection template and its width.
     * @param lRect SPath corresponding to the template.
     * @param verticalDist Vertical distance
     *
     * @return List of point cloud coordinates
     */
    private List<Coord3dDouble> getCloudPointsNearSegment(Coord3dDouble[] bounds, SPath lRect, double verticalDist) {

        // A coarse query by the rectangle's 2D bounding box, refined below with an exact
        // containment test and a height window.
        List<Coord3dDouble> pointCloud = Utils.getPointCloudCoordinates(detector, SpatialBounds.fromRectangle(lRect.getBounds2D()));
        List<Coord3dDouble> pointCloudTemp = new ArrayList<>();
        // The height window is centred on Utils.getAverageZ(bounds): either the template
        // coordinates or the two predicted track points.
        double averageZ = Utils.getAverageZ(bounds);
        double lowerBound = averageZ - verticalDist;
        double upperBound = averageZ + verticalDist;

        // Remove from bounding rectangle point cloud points that are below or over the ideal window height
        for (Coord3dDouble pt: pointCloud
        ) {
            // Boundaries are inclusive because the strict comparisons are negated. Example:
            // average 10 and distance 0.5 keep Z from 9.5 to 10.5. A NaN Z fails both comparisons
            // and is therefore kept.
            if(lRect.contains(pt.getX(), pt.getY()) && !(pt.getZ() < lowerBound) && !(pt.getZ() > upperBound)) pointCloudTemp.add(pt);
        }
        pointCloud = pointCloudTemp;

        return pointCloud;
    }




    /**
     * Returns null until detect builds a rail or createGenericSegment runs.
     */
    protected Rail getRail() {
        return rail;
    }



    /**
     * Builds a one-segment rail from the template alone, used when no first segment can be fitted,
     * and replaces whatever rail the field held.
     */
    protected void createGenericSegment(Coord3dDouble[] bounds){
        OLine3D track = OLine3D.fromCoordinates(bounds[0], bounds[1]);
        // The second track runs parallel to the line through the first two template coordinates
        // and passes through the third, which sets the track width.
        OLine3D perpLine = LineUtils.getParallel(track, OPoint3D.fromCoordinate(bounds[2], true));

        OPoint3D p1 = OPoint3D.fromCoordinate(bounds[0], true);
        OPoint3D p2 = OPoint3D.fromCoordinate(bounds[1], true);
        // Projecting both template ends onto the parallel line gives the matching second-track
        // points directly opposite them.
        OPoint3D pt1 = perpLine.getProjectionPoint(p1);
        OPoint3D pt2 = perpLine.getProjectionPoint(p2);

        // A null trajectory line and index -1 mark a segment that is not tied to the trajectory.
        RailSegmentTrajectory trajSeg = new RailSegmentTrajectory(null, -1, p1, pt1);
        Coord3dDouble coordP1 = p1.getCoordinate();
        Coord3dDouble coordPt1 = pt1.getCoordinate();
        // Each representation slot repeats the same point three times, so the segment's start
        // collapses to a single point on each track.
        Coord3dDouble[] coordVal1 = {coordP1, coordP1, coordP1};
        Coord3dDouble[] coordVal2 = {coordPt1, coordPt1, coordPt1};
        trajSeg.setRepresentationPointsLeftTrack(coordVal1);
        trajSeg.setRepresentationPointsRightTrack(coordVal2);
        Coord3dDouble coordP2 = p2.getCoordinate();
        Coord3dDouble coordPt2 = pt2.getCoordinate();
        coordVal1 = new Coord3dDouble[]{coordP2, coordP2, coordP2};
        coordVal2 = new Coord3dDouble[]{coordPt2, coordPt2, coordPt2};
        // Sets the end points of both tracks at the second template coordinate and its projection,
        // completing the segment from start to end.
        trajSeg.setRepresentationPoints1(coordVal1,coordVal2);

        rail = new Rail(trajSeg);
    }

}
