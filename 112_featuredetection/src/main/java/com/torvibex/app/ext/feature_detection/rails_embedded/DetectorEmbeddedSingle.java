package com.torvibex.app.ext.feature_detection.rails_embedded;

import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Rotations;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Same segment-by-segment tracing as DetectorEmbedded, but for a single rail. There is no target
 * rail distance, so only null segments count toward the stop limit.
 */
public class DetectorEmbeddedSingle {

    protected RailDetector detector;
    private SingleRailEmbedded singleRail;

    public DetectorEmbeddedSingle(RailDetector detector) {
        this.detector = detector;
    }

    /**
     * Unlike DetectorEmbedded.detect, no null or length check is made on coordinates here.
     */
    protected void detect(Coord3dDouble[] coordinates) throws Exception {
        //1. First Segment Detection
        OLine3D line = OLine3D.fromCoordinates(coordinates[0], coordinates[1]);
        double angle = UtilsEmbedded.getRotationAngle(line);

        double segment_len = detector.params._segmentLength;

        //bounds of the first segment
        Coord3dDouble[] boundsNS = UtilsEmbedded.getBoundsSegment1(coordinates, angle, detector.params._marginWindows, detector.params._marginWindowsZ);
        //Extract the point cloud according to the selected bounds
        List<Coord3dDouble> cloudPointsNS = getPointsInBounds(boundsNS, angle);

        // The first segment both starts the rail and seeds the first window.
        SingleRailSegmentEmbedded railSegment = SingleRailSegmentEmbedded.detectRailSegment0(cloudPointsNS, coordinates, detector);
        singleRail = new SingleRailEmbedded(railSegment);

        //2. Detection algorithm
        SingleRailSegmentEmbedded prevRailSegment = railSegment;
        int nullSegmentCount = 0;       // consecutive null segments

        // The loop ends only through the breaks below. The monitor is polled every tenth
        // iteration, so a stop can take up to nine more segments to take effect.
        for (int i = 1;; i++) {
            //Check if monitor is cancelled
            if (i % 10 == 0) {
                if (detector.monitorStopOrCancel()) {
                    break;
                }
            }

            UtilsEmbedded.print(false, "[detect] _w " + i);

            Coord3dDouble[] nextCoordinates;

            // On a miss prevRailSegment stays the last accepted segment, and the current miss
            // count is passed with it.
            nextCoordinates = UtilsEmbedded.getBoundsNextSegment(
                    prevRailSegment, segment_len,
                    detector.params._marginWindows,
                    detector.params._marginWindowsZ,
                    nullSegmentCount);

            List<Coord3dDouble> pointsOnNextSegment;
            pointsOnNextSegment = getPointsInBounds(nextCoordinates, prevRailSegment.getAngle());
            //2.0 Exit when no points are found in the next segment
            if (pointsOnNextSegment == null) {
                break;
            }

            //2.1 Filter the points that are contained inside the bounds of the next segment
            List<Coord3dDouble> pointsOnNext = UtilsEmbedded.filterToPath(pointsOnNextSegment,
                    SPath.fromPart(SPart.fromCoordinates(new Coord3dDouble[]{
                            nextCoordinates[0],
                            nextCoordinates[1],
                            nextCoordinates[2],
                            nextCoordinates[3]}, true)));
            // pointsOnNext comes from a second filter against the closed polygon of the four
            // window corners. A null result ends the detection.
            if (pointsOnNext == null) {
                Message.print("EmbeddedRailDetector", "Segment No " + i + ": Detection stopped, next segment coordinates is null.");
                break;
            }

            SingleRailSegmentEmbedded nextRailSegment = SingleRailSegmentEmbedded.detectRailSegment(
                    pointsOnNext,
                    nextCoordinates,
                    prevRailSegment,
                    detector,
                    false);

            // Accepting a segment resets the miss counter, so only consecutive misses count toward
            // the limit.
            if (nextRailSegment != null) {
                nullSegmentCount = 0;

                nextRailSegment.correctDirection(prevRailSegment);
                singleRail.add(nextRailSegment);

                prevRailSegment = nextRailSegment;

                nextRailSegment.getAngle();
            } else {
                // Example: with _missedSegmentsMax 3, the fourth null segment in a row stops the
                // detection.
                nullSegmentCount += 1;
                if (nullSegmentCount + 0 > detector.params._missedSegmentsMax) {
                    Message.print("EmbeddedRailDetector", "Segment No " + i + ": Detection stopped: maximum number of consecutive null segments reached.");
                    // remove segments that did not meet the requirements
                    singleRail.removeLast(0);
                    break;
                }
                Message.print("EmbeddedRailDetector", "Segment No " + i + ": Null segment found.");
            }
        }

        // A plain stop only ends the loop, and the partial rail is still finalized and added. On
        // cancel nothing is finalized or added.
        if (detector.monitorCancel()) {
            return;
        }

        //3. Finalize Rail
        singleRail.addEndCoordinates(prevRailSegment, false);
        // finalizeRail runs after the end coordinates of the last accepted segment have been
        // added.
        singleRail.finalizeRail(this, detector.params._selectionTrackPoint);

        if (detector.params._snappedRail) {
            //Snap the rail to the start coordinate selected by the user
            Coordinate startCoordinate = null;
            try {
                // If the transform throws, snapToStartCoordinates is called with a null start
                // coordinate.
                startCoordinate = detector.params._snappedCenterCoordinate.transformTo(detector.DETECTOR_CRS).getCoordinate();
            } catch (Exception ex) {
                //An error occurred: the start coordinate stays null.
            }

            singleRail.snapToStartCoordinates(coordinates, startCoordinate);
        }

        // Only detect registers the single rail with the detector.
        detector.addSingleRail(singleRail);
    }

    /**
     * Continues the singleRail built by the last detect call on this instance. The first segment
     * found here only seeds the window and is not added. The rail is finalized again but not added
     * to the detector.
     */
    protected void extendDetection(Coord3dDouble[] coordinates) {
        //1. First Segment Detection
        OLine3D line = OLine3D.fromCoordinates(coordinates[0], coordinates[1]);
        double angle = UtilsEmbedded.getRotationAngle(line);

        double segment_len = detector.params._segmentLength;

        //bounds of the first segment
        Coord3dDouble[] boundsNS = UtilsEmbedded.getBoundsSegment1(coordinates, angle, detector.params._marginWindows, detector.params._marginWindowsZ);

        //Extract the point cloud according to the selected bounds
        List<Coord3dDouble> cloudPointsNS = getPointsInBounds(boundsNS, angle);

        SingleRailSegmentEmbedded railSegment;
        railSegment = SingleRailSegmentEmbedded.detectRailSegment0(cloudPointsNS, coordinates, detector);

        //2. Detection algorithm
        SingleRailSegmentEmbedded prevRailSegment = railSegment;
        int nullSegmentCount = 0;       // consecutive null segments

        for (int i = 1;; i++) {
            //Check if monitor is cancelled
            if (i % 10 == 0) {
                if (detector.monitorStopOrCancel()) {
                    break;
                }
            }

            UtilsEmbedded.print(false, "[detect] _w " + i);

            Coord3dDouble[] nextCoordinates;
            nextCoordinates = UtilsEmbedded.getBoundsNextSegment(
                    prevRailSegment, segment_len,
                    detector.params._marginWindows,
                    detector.params._marginWindowsZ,
                    nullSegmentCount);

            List<Coord3dDouble> pointsOnNextSegment;
            pointsOnNextSegment = getPointsInBounds(nextCoordinates, prevRailSegment.getAngle());
            //2.0 Exit when no points are found in the next segment
            if (pointsOnNextSegment == null) {
                break;
            }

            //2.1 Filter the points that are contained inside the bounds of the next segment
            List<Coord3dDouble> pointsOnNext = UtilsEmbedded.filterToPath(pointsOnNextSegment,
                    SPath.fromPart(SPart.fromCoordinates(new Coord3dDouble[]{
                            nextCoordinates[0],
                            nextCoordinates[1],
                            nextCoordinates[2],
                            nextCoordinates[3]}, true)));
            if (pointsOnNext == null) {
                Message.print("EmbeddedRailDetector", "Segment No " + i + ": Detection stopped, next segment coordinates is null.");
                break;
            }

            SingleRailSegmentEmbedded nextRailSegment = SingleRailSegmentEmbedded.detectRailSegment(
                    pointsOnNext,
                    nextCoordinates,
                    prevRailSegment,
                    detector,
                    false);

            if (nextRailSegment != null) {
                nullSegmentCount = 0;

                nextRailSegment.correctDirection(prevRailSegment);
                singleRail.add(nextRailSegment);

                prevRailSegment = nextRailSegment;

                nextRailSegment.getAngle();
            } else {
                nullSegmentCount += 1;
                if (nullSegmentCount + 0 > detector.params._missedSegmentsMax) {
                    Message.print("EmbeddedRailDetector", "Segment No " + i + ": Detection stopped: maximum number of consecutive null segments reached.");
                    // remove segments that did not meet the requirements
                    singleRail.removeLast(0);
                    break;
                }
                Message.print("EmbeddedRailDetector", "Segment No " + i + ": Null segment found.");
            }
        }

        if (detector.monitorCancel()) {
            return;
        }

        //3. Finalize Rail
        singleRail.addEndCoordinates(prevRailSegment, false);
        singleRail.finalizeRail(this, detector.params._selectionTrackPoint);

        if (detector.params._snappedRail) {
            //Snap the rail to the start coordinate selected by the user
            Coordinate startCoordinate = null;
            try {
                startCoordinate = detector.params._snappedCenterCoordinate.transformTo(detector.DETECTOR_CRS).getCoordinate();
            } catch (Exception ex) {
                //An error occurred: the start coordinate stays null.
            }

            singleRail.snapToStartCoordinates(coordinates, startCoordinate);
        }

    }

    /**
     * Returns the point cloud points lying inside the bounds rotated by the given angle,
     * or null if there are none.
     *
     * @param coordinates corners of the bounds
     * @param angle       rotation angle of the bounds
     * @return the points inside the rotated bounds, or null
     */
    private List<Coord3dDouble> getPointsInBounds(Coord3dDouble[] coordinates, double angle) {

        // This axis-aligned box around the corners encloses the whole tilted window. It is a
        // superset query that still needs the exact test below.
        SpatialBounds bounds = PointsUtils.getBounds(Arrays.asList(coordinates));
        List<Coord3dDouble> pointsInRect2d = UtilsEmbedded.getPointCloudCoordinates(detector, bounds);
        // Points and corners are rotated by the same angle, so the tilted window becomes
        // axis-aligned and contains3D tests it exactly.
        List<Coord3dDouble> rotatedPointsInRect2d = Rotations.rotateCoordinates3D(pointsInRect2d, angle);
        Coord3dDouble[] rotatedCoordinates = Rotations.rotateCoordinates3D(
                coordinates, angle);

        SpatialBounds rotatedBounds;
        rotatedBounds = PointsUtils.getBounds(Arrays.asList(rotatedCoordinates));

        List<Coord3dDouble> pointsInRect2dB = new ArrayList<Coord3dDouble>();
        for (Coord3dDouble point : rotatedPointsInRect2d) {
            if (rotatedBounds.contains3D(point)) {
                pointsInRect2dB.add(point);
            }
        }
        if (pointsInRect2dB.isEmpty()) {
            //no points inside the bounds
            return null;
        }
        // Kept points are rotated back so callers receive them in the frame of the input corners.
        List<Coord3dDouble> rotatedPointsIn = Rotations.rotateBackCoordinates3D(pointsInRect2dB, angle);

        return rotatedPointsIn;
    }

    /**
     * Null until detect has run.
     */
    protected SingleRailEmbedded getRail() {
        return singleRail;
    }

}
