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
 * Traces a two-rail track from a user selection. The first segment is detected from the selection,
 * then a window steps forward one segment at a time from the last accepted segment. It stops on
 * cancel, on an empty window or after too many misses.
 */
public class DetectorEmbedded {

    protected RailDetector detector;
    private RailEmbedded rail;

    public DetectorEmbedded(RailDetector railDetector) {
        this.detector = railDetector;
    }

    /**
     * Main method for the detection of rail tracks.
     * @param coordinates the coordinates from the user input selection
     * @throws Exception
     */
    protected void detect(Coord3dDouble[] coordinates) throws Exception {
        // Exactly three coordinates are required. Otherwise the method returns without touching
        // the rail field or the detector.
        if (coordinates == null || coordinates.length != 3) {
            return;
        }

        //1. First Segment Detection
        OLine3D line = OLine3D.fromCoordinates(coordinates[0], coordinates[1]);
        double angle = UtilsEmbedded.getRotationAngle(line);

        double segment_len = detector.params._segmentLength;
        //bounds of the first segment
        Coord3dDouble[] boundsNS = UtilsEmbedded.getBoundsSegment1(coordinates, angle, detector.params._marginWindows, detector.params._marginWindowsZ);
        //Extract the point cloud according to the selected bounds
        List<Coord3dDouble> cloudPointsNS = getPointsInBounds(boundsNS, angle);

        RailSegmentEmbedded railSegment;
        // The rail spacing found here becomes the target for every later segment, so a poor first
        // segment skews all later distance checks.
        railSegment = RailSegmentEmbedded.detectRailSegment0(cloudPointsNS, coordinates, detector);
        //Distance between the 2 detected rails in the first rail-segment
        double distTracks = railSegment.getDistRails();     //target distance
        // The rail starts with the first segment; every accepted segment is appended after it.
        rail = new RailEmbedded(railSegment);

        //2. Detection algorithm
        RailSegmentEmbedded prevRailSegment = railSegment;
        int nullSegmentCount = 0;       // consecutive null segments
        int nullConsecutive = 0;        // consecutive segments with a wrong distance between tracks

        // The loop has no condition and ends only through the breaks below. The monitor is polled
        // every tenth iteration, so a stop can take up to nine more segments to take effect.
        for (int i = 1;; i++) {
            //Check if monitor is cancelled
            if (i % 10 == 0) {
                if (detector.monitorStopOrCancel()) {
                    break;
                }
            }

            // Report progress every 50 segments
            if (i % 50 == 0) {
                Message.print("EmbeddedRailDetector", "Number of segments of detected track: " + rail.getSegmentCount());
            }

            UtilsEmbedded.print(false, "[detect] _w " + i);

            Coord3dDouble[] nextCoordinates;
            // On a miss prevRailSegment is not advanced, so the window is still derived from the
            // last accepted segment. The current miss count is passed with it.
            nextCoordinates = UtilsEmbedded.getBoundsNextSegment(
                    prevRailSegment, segment_len,
                    detector.params._marginWindows,
                    detector.params._marginWindowsZ,
                    nullSegmentCount);

            List<Coord3dDouble> pointsOnNextSegment;
            // The window corners come from the previous segment, so that segment's angle is used
            // to align them.
            pointsOnNextSegment = getPointsInBounds(nextCoordinates, prevRailSegment.getAngle());
            //2.0 Exit when no points are found in the next segment
            if (pointsOnNextSegment == null){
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

            RailSegmentEmbedded nextRailSegment = RailSegmentEmbedded.detectRailSegment(
                    pointsOnNext, nextCoordinates, prevRailSegment,
                    detector,
                    false);
            //check that the distance between the tracks stays close to the target distance
            if (nextRailSegment != null) {
                double distTracksB = nextRailSegment.getDistRails();   //distance between 2 tracks of Segment B

                // A segment passes while |distTracks - distTracksB| <= _variation_dist_tracks_max
                // + 1.5 * _railTrackWidth. Example: width 0.1 and max variation 0.05 give a
                // tolerance of 0.2; a difference of 0.3 is rejected, 0.15 passes.
                if ((Math.abs(distTracks - distTracksB) - (.5 * detector.params._railTrackWidth))
                        > (detector.params._variation_dist_tracks_max + detector.params._railTrackWidth)) {
                    Message.print("EmbeddedRailDetector", "Segment No " + i + ": Distance between tracks different from target distance. "
                            + "" + "Target distance between tracks: " + distTracks + "; "
                            + "distance between tracks: " + distTracksB + "; "
                            + "" + "\tmaximum variation: " + detector.params._variation_dist_tracks_max + ".");

                    // Fitted segments are still added below without resetting this counter. A run
                    // of wrong-distance segments stays counted until one segment passes the check.
                    nullConsecutive++;

                    // Wrong-distance and null segments share one limit. Example: with
                    // _missedSegmentsMax 3, one wrong-distance segment followed by three null
                    // segments gives 1 + 3 = 4 > 3 and stops.
                    if (nullConsecutive + nullSegmentCount > detector.params._missedSegmentsMax) {
                        Message.print("EmbeddedRailDetector", "Segment No " + i + ": Detection stopped: maximum number of consecutive null segments reached.");
                        // remove segments that did not meet the requirements
                        rail.removeLast(nullConsecutive - 1);
                        break;
                    } else {
                        // If fitToDistance returns null, the segment is handled as a null segment
                        // in step 2.2.
                        Message.print("EmbeddedRailDetector", "Segment No " + i + ": Find new segment using target distance between rail tracks.");
                        //Fit the rail-tracks in-between the distTracks
                        nextRailSegment = RailSegmentEmbedded.fitToDistance(nextRailSegment, pointsOnNext, nextCoordinates, distTracks, detector);
                    }
                } else {
                    // reset number_of_consecutive
                    nullConsecutive = 0;
                }
            }

            //2.2 Add the detected segment to the rail
            if (nextRailSegment != null) {
                nullSegmentCount = 0;
                // Orientation is aligned to the previous segment before the segment is stored and
                // becomes the base for the next window.
                nextRailSegment.correctDirection(prevRailSegment);
                rail.add(nextRailSegment);

                prevRailSegment = nextRailSegment;

                nextRailSegment.getAngle();
            } else {
                nullSegmentCount++;
                // nullConsecutive is not reset on a null segment, so segments counted there are
                // also dropped when this limit is reached.
                if (nullSegmentCount + nullConsecutive > detector.params._missedSegmentsMax) {
                    Message.print("EmbeddedRailDetector", "Segment No " + i + ": Detection stopped: maximum number of consecutive null segments reached.");
                    // remove segments that did not meet the requirements
                    rail.removeLast(nullConsecutive);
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
        rail.finalizeRail(detector.params._selectionTrackPoint, detector.params._distPrintPoints, detector.params._smoothMargin);
        if (detector.params._snappedRail) {
            //Snap the rail to the start coordinate selected by the user
            Coordinate startCoordinate = null;
            // If the transform throws, snapToStartCoordinates is called with a null start
            // coordinate.
            try {
                startCoordinate = detector.params._snappedCenterCoordinate.transformTo(detector.DETECTOR_CRS).getCoordinate();
            } catch (Exception ex) {
                //An error occurred: the start coordinate stays null.
            }

            rail.snapToStartCoordinates(coordinates, startCoordinate);
        }

        // Only detect registers the rail with the detector.
        detector.addRail(rail);
    }

    /**
     * Continues the rail built by the last detect call on this instance. The first segment found
     * here only seeds the window and the target distance; it is not added. The rail is finalized
     * again but not added to the detector. coordinates is indexed with no null or length check.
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

        RailSegmentEmbedded railSegment;
        railSegment = RailSegmentEmbedded.detectRailSegment0(cloudPointsNS, coordinates, detector);

        //Distance between the 2 detected rails in the first rail-segment
        double distTracks = railSegment.getDistRails();     //target distance

        //2. Detection algorithm
        RailSegmentEmbedded prevRailSegment = railSegment;
        int nullSegmentCount = 0;       // consecutive null segments
        int nullConsecutive = 0;        // consecutive segments with a wrong distance between tracks

        // Same stepping, distance check and miss limits as in detect; accepted segments are
        // appended to the existing rail field.
        for (int i = 1;; i++) {
            //Check if monitor is cancelled
            if (i % 10 == 0) {
                if (detector.monitorStopOrCancel()) {
                    break;
                }
            }

            // Report progress every 50 segments
            if (i % 50 == 0) {
                Message.print("EmbeddedRailDetector", "Number of segments of detected track: " + rail.getSegmentCount());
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
            if (pointsOnNextSegment == null){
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

            RailSegmentEmbedded nextRailSegment = RailSegmentEmbedded.detectRailSegment(
                    pointsOnNext, nextCoordinates, prevRailSegment,
                    detector,
                    false);
            //check that the distance between the tracks stays close to the target distance
            if (nextRailSegment != null) {
                double distTracksB = nextRailSegment.getDistRails();   //distance between 2 tracks of Segment B

                if ((Math.abs(distTracks - distTracksB) - (.5 * detector.params._railTrackWidth))
                        > (detector.params._variation_dist_tracks_max + detector.params._railTrackWidth)) {
                    Message.print("EmbeddedRailDetector", "Segment No " + i + ": Distance between tracks different from target distance. "
                            + "" + "Target distance between tracks: " + distTracks + "; "
                            + "distance between tracks: " + distTracksB + "; "
                            + "" + "\tmaximum variation: " + detector.params._variation_dist_tracks_max + ".");

                    nullConsecutive++;

                    if (nullConsecutive + nullSegmentCount > detector.params._missedSegmentsMax) {
                        Message.print("EmbeddedRailDetector", "Segment No " + i + ": Detection stopped: maximum number of consecutive null segments reached.");
                        // remove segments that did not meet the requirements
                        rail.removeLast(nullConsecutive - 1);
                        break;
                    } else {
                        Message.print("EmbeddedRailDetector", "Segment No " + i + ": Find new segment using target distance between rail tracks.");
                        //Fit the rail-tracks in-between the distTracks
                        nextRailSegment = RailSegmentEmbedded.fitToDistance(nextRailSegment, pointsOnNext, nextCoordinates, distTracks, detector);
                    }
                } else {
                    // reset number_of_consecutive
                    nullConsecutive = 0;
                }
            }

            //2.2 Add the detected segment to the rail
            if (nextRailSegment != null) {
                nullSegmentCount = 0;
                nextRailSegment.correctDirection(prevRailSegment);
                rail.add(nextRailSegment);

                prevRailSegment = nextRailSegment;

                nextRailSegment.getAngle();
            } else {
                nullSegmentCount++;
                if (nullSegmentCount + nullConsecutive > detector.params._missedSegmentsMax) {
                    Message.print("EmbeddedRailDetector", "Segment No " + i + ": Detection stopped: maximum number of consecutive null segments reached.");
                    // remove segments that did not meet the requirements
                    rail.removeLast(nullConsecutive);
                    break;
                }
                Message.print("EmbeddedRailDetector", "Segment No " + i + ": Null segment found.");
            }
        }

        if (detector.monitorCancel()) {
            return;
        }

        //3. Finalize Rail
        rail.finalizeRail(detector.params._selectionTrackPoint, detector.params._distPrintPoints, detector.params._smoothMargin);
        if (detector.params._snappedRail) {
            //Snap the rail to the start coordinate selected by the user
            Coordinate startCoordinate = null;
            try {
                startCoordinate = detector.params._snappedCenterCoordinate.transformTo(detector.DETECTOR_CRS).getCoordinate();
            } catch (Exception ex) {
                //An error occurred: the start coordinate stays null.
            }

            rail.snapToStartCoordinates(coordinates, startCoordinate);
        }
    }

    /**
     * Returns the point cloud points lying inside the bounds rotated by the given angle,
     * or null if there are none.
     * @param coordinates corners of the bounds
     * @param angle rotation angle of the bounds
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
     * Null until detect has run with three coordinates.
     */
    protected RailEmbedded getRail() {
        return rail;
    }

}
