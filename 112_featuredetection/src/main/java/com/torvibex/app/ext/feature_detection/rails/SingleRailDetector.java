/*
 * Tracks a single rail through the point cloud, segment by segment, starting from a two-point seed
 * path. Each step asks the shared RailDetector for cloud points inside a window oriented along the
 * previous segment. It fits the next segment from those points and appends it to a SingleRail
 * until the points run out, too many consecutive fits fail, or the user stops. detect creates and
 * registers the rail. extendDetection continues the same rail and so must run after detect has
 * created it. Both share the finalize, end and snap steps.
 */
package com.torvibex.app.ext.feature_detection.rails;

import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Rotations;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SingleRailDetector {

    private RailDetector railDetector;
    private SingleRail rail;

    public SingleRailDetector(RailDetector railDetector) {
        this.railDetector = railDetector;
    }

    /**
     * initialPath must hold at least two coordinates; the line through the first two sets the
     * starting orientation and the first search window.
     */
    protected void detect(Coord3dDouble[] initialPath, Map<String,Object> properties) throws Exception {

        String pointCloudSelectionExtension = railDetector.params._pointCloudSelection;

        OLine3D pointsLine = OLine3D.fromCoordinates(initialPath[0], initialPath[1]);
        double rotationAngle = Utils.getRotationAngle(pointsLine);

        //Detecting the first segment
        Coord3dDouble[] bounds = Utils.getBoundsSegment1(initialPath, rotationAngle, railDetector.params._marginWindows, railDetector.params._marginWindowsZ);

        double segmentLength = railDetector.params._segmentLength;

        List<Coord3dDouble> segmentCoordinates = getPointCloudInBounds(bounds, rotationAngle);

        // With no points under the first window, no rail is created or registered. The limit flag
        // is only reported when a point cloud selection is configured and a property map was
        // given.
        if(segmentCoordinates == null || segmentCoordinates.isEmpty()) {
            if(pointCloudSelectionExtension != null && properties != null) {
                properties.put("limit_point_cloud_selection", true);
            }
            return;
        }

        // The first segment is fitted from the seed path rather than from a preceding segment.
        SingleRailSegment firstSegment = SingleRailSegment.detectRailSegment0(segmentCoordinates, initialPath, railDetector);
        rail = new SingleRail(firstSegment);
        SingleRailSegment precedingSegment = firstSegment;

        int index = 0;
        int nullSegmentCount = 0;

        while (true) {

            index++;

            // Cancellation is only polled every tenth step, so up to nine more windows may be
            // processed after a request.
            if(index%10==0 && railDetector.monitorStopOrCancel()) {
                //execution has been interrupted by user
                break;
            }

            Utils.print(false, "[detect] while w " + index);

            // On a miss, precedingSegment is not advanced, so the next window is computed again
            // from the last good segment, with the current miss count passed in.
            Coord3dDouble[] newBound = Utils.getBoundsNextSegment(precedingSegment,segmentLength,railDetector.params._marginWindows, railDetector.params._marginWindowsZ, nullSegmentCount);

            segmentCoordinates = getPointCloudInBounds(newBound, precedingSegment.getAngle());

            // A window with no cloud points ends the rail; this is distinct from a window with
            // points but no fit, which counts as a miss.
            if(segmentCoordinates == null) {
                Utils.print(false, "[detect] break, coordinates == null");
                break;
            }

            //continue detection
            SingleRailSegment segment = SingleRailSegment.detectRailSegment(segmentCoordinates, rotationAngle, newBound, precedingSegment, railDetector, false);

            if(segment == null) {

                nullSegmentCount++;
                // Stops on the first miss beyond the limit. For example, with a maximum of 3, the
                // fourth consecutive null segment ends detection.
                if(nullSegmentCount > railDetector.params._missedSegmentsMax) {
                    Message.print("DetectorRails", "Segment " + index + ": Detection stopped: maximum number of consecutive null segments reached.");
                    rail.removeLast(0);
                    break;
                }
                else {
                    Message.print("DetectorRails", "Segment " + index + ": Null segment found.");
                }
            }
            else {
                // A successful fit resets the miss counter, so only consecutive misses count. The
                // new segment's angle orients the next fit.
                nullSegmentCount = 0;
                segment.correctDirection(precedingSegment);
                rail.add(segment);
                precedingSegment = segment;
                rotationAngle = segment.getAngle();
            }
        }

        // A plain stop falls through and keeps the partial rail; only a cancel skips finalizing
        // and registration.
        if(railDetector.monitorCancel()) {
            //execution has been interrupted by user
            return;
        }

        // finalizeRail rebuilds the coordinates, so the end coordinate has to be added afterwards,
        // and it is therefore not smoothed.
        rail.finalizeRail(railDetector.params._distPrintPoints, railDetector.params._smoothMargin, railDetector.params._selectionTrackPoint, railDetector);

        rail.addEndCoordinates(precedingSegment, false);

        if(railDetector.params._snappedRail) {

            Coordinate snappedCenterCoordinate = null;

            if(railDetector.params._snappedCenterCoordinate == null) {
                Message.print("DetectorRails", "No coordinate received to snap center line.");
            }
            else {
                Message.print("DetectorRails", "Coordinate received to snap center line.");
            }

            // A failed transform, including a missing coordinate, is swallowed and leaves
            // snappedCenterCoordinate null; snapping still goes ahead.
            try {
                snappedCenterCoordinate = railDetector.params._snappedCenterCoordinate.transformTo(railDetector.DETECTOR_CRS).getCoordinate();
            }
            catch(Exception e) {
            }

            // Snapping pins the first line point to initialPath[0].
            rail.snapToStartCoordinates(initialPath, snappedCenterCoordinate);
        }

        // Registration happens only on this path; extendDetection does not register the rail
        // again.
        railDetector.addSingleRail(rail);
    }

    /**
     * Requires detect to have created rail first. Newly found segments are appended to it, and
     * finalizeRail then rebuilds and smooths the whole line, old segments included.
     */
    protected void extendDetection(Coord3dDouble[] initialCoordList) {

        OLine3D pointsLine = OLine3D.fromCoordinates(initialCoordList[0], initialCoordList[1]);
        double rotationAngle = Utils.getRotationAngle(pointsLine);

        //Detecting the first segment

        Coord3dDouble[] bounds = Utils.getBoundsSegment1(initialCoordList, rotationAngle, railDetector.params._marginWindows, railDetector.params._marginWindowsZ);

        double segmentLength = railDetector.params._segmentLength;

        // getPointCloudInBounds never returns an empty list, so the null check alone covers a
        // window with no points.
        List<Coord3dDouble> segmentCoordinates = getPointCloudInBounds(bounds, rotationAngle);

        if(segmentCoordinates == null) {
            return;
        }

        SingleRailSegment firstSegment = SingleRailSegment.detectRailSegment0(segmentCoordinates,initialCoordList, railDetector);
        // The new first segment is added to the existing rail instead of starting a new
        // SingleRail.
        rail.add(firstSegment);
        SingleRailSegment precedingSegment = firstSegment;

        int index = 0;
        int nullSegmentCount = 0;

        while (true) {

            index++;
            if(index%10==0 && railDetector.monitorStopOrCancel()) {
                //execution has been interrupted by user
                break;
            }

            Utils.print(false, "[detect] while w " + index);

            Coord3dDouble[] newBound = Utils.getBoundsNextSegment(precedingSegment,segmentLength,railDetector.params._marginWindows, railDetector.params._marginWindowsZ, nullSegmentCount);

            segmentCoordinates = getPointCloudInBounds(newBound, precedingSegment.getAngle());

            if(segmentCoordinates == null) {
                Utils.print(false, "[detect] break, coordinates == null");
                break;
            }

            SingleRailSegment segment = SingleRailSegment.detectRailSegment(segmentCoordinates, rotationAngle, newBound, precedingSegment, railDetector, false);

            if(segment == null) {

                nullSegmentCount++;
                if(nullSegmentCount > railDetector.params._missedSegmentsMax) {
                    Message.print("DetectorRails", "Segment " + index + ": Detection stopped: maximum number of consecutive null segments reached.");
                    rail.removeLast(0);
                    break;
                }
                else {
                    Message.print("DetectorRails", "Segment " + index + ": Null segment found.");
                }
            }
            else {
                nullSegmentCount = 0;
                segment.correctDirection(precedingSegment);
                rail.add(segment);
                precedingSegment = segment;
                rotationAngle = segment.getAngle();
            }
        }

        if(railDetector.monitorCancel()) {
            //execution has been interrupted by user
            return;
        }

        rail.finalizeRail(railDetector.params._distPrintPoints, railDetector.params._smoothMargin, railDetector.params._selectionTrackPoint, railDetector);

        rail.addEndCoordinates(precedingSegment, false);

        if(railDetector.params._snappedRail) {

            Coordinate snappedCenterCoordinate = null;

            if(railDetector.params._snappedCenterCoordinate == null) {
                Message.print("DetectorRails", "No coordinate received to snap center line.");
            }
            else {
                Message.print("DetectorRails", "Coordinate received to snap center line.");
            }

            try {
                snappedCenterCoordinate = railDetector.params._snappedCenterCoordinate.transformTo(railDetector.DETECTOR_CRS).getCoordinate();
            }
            catch(Exception e) {
            }

            rail.snapToStartCoordinates(initialCoordList, snappedCenterCoordinate);
        }

    }

    /**
     * Filters in two stages. First it fetches cloud points inside the axis-aligned box around the
     * window corners in world coordinates. Then it rotates points and corners by the angle and
     * keeps the points inside the axis-aligned box of the rotated corners, which is a box aligned
     * with the rail.
     */
    private List<Coord3dDouble> getPointCloudInBounds(Coord3dDouble[] bounds, double angle) {

        SpatialBounds bound = PointsUtils.getBounds(Arrays.asList(bounds));

        List<Coord3dDouble> pointCloudCoordinates = Utils.getPointCloudCoordinates(railDetector, bound);
        List<Coord3dDouble> rotatedCoordinates = Rotations.rotateCoordinates3D(pointCloudCoordinates, angle);

        // The corners are rotated with the same angle as the points so that both share one frame
        // for the containment test.
        Coord3dDouble[] rotatedBounds = Rotations.rotateCoordinates3D(bounds, angle);
        bound = PointsUtils.getBounds(Arrays.asList(rotatedBounds));

        List<Coord3dDouble> coordinatesToMatch = new ArrayList<>();
        for(Coord3dDouble coord : rotatedCoordinates) {
            if(bound.contains3D(coord)) {
                coordinatesToMatch.add(coord);
            }
        }
        // Returns null rather than an empty list when the window has no points; the callers in
        // detect and extendDetection check for null.
        if(coordinatesToMatch.isEmpty()) {
            return null;
        }
        // Kept points are rotated back so segment fitting receives world coordinates.
        return Rotations.rotateBackCoordinates3D(coordinatesToMatch, angle);
    }


    /**
     * Null until detect has found points under its first window.
     */
    protected SingleRail getRail() {
        return rail;
    }
}
