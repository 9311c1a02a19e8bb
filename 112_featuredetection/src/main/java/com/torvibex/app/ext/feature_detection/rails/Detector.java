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

/**
 * This class is the core class of the rail track detection process. It detects the rail segments one after another and builds the rail track from them.
 */


public class Detector {

    protected RailDetector detector;

    private Rail rail;

    /**
     * Constructor of the detector class
     */

    public Detector(RailDetector detector){
        this.detector = detector;
    }

    /**
     * Function which handles the main detection process.
     * @param coordinates1 : the 3 start coordinates of the detection.
     * @param monitoring : map receiving monitoring flags of the detection
     * @throws Exception if the detection fails
     */
    protected void detect(Coord3dDouble[] coordinates1, Map<String,Object> monitoring) throws Exception {
        // Only whether a selection limit is set matters here; its value is not used.
        String limit_point_cloud_selection = detector.params._pointCloudSelection; //To check if the point cloud selection limit was reached
        //Check if coordinates don't match required coordinates, return advice and end detector.
        if(coordinates1==null||coordinates1.length!=3){
            if(coordinates1==null){
                Message.print("DetectorRails","No coordinates received to start detection.");
            }
            if(coordinates1!=null&&coordinates1.length!=3){
                Message.print("DetectorRails","Number of coordinates received wrong. Expected number of coordinates: 3.");
            }
            return;
        }

        double angle = Utils.getRotationAngle(OLine3D.fromCoordinates(coordinates1[0],coordinates1[1])); //get rotation angle of the first line segment
        double length = detector.params._segmentLength; //get input segment length

        RailSegment middle; //initialize first rail segment
        List<Coord3dDouble> inner_point_cloud_of_bounds; //contains all points inside bounds of a segment

        //Get bounds of first segment
        Coord3dDouble[] bounds1 = Utils.getBoundsSegment1(coordinates1,angle,detector.params._marginWindows,detector.params._marginWindowsZ);
        inner_point_cloud_of_bounds = getPointCloudInBounds(bounds1, angle); //get/filter points from point cloud within bounding box of the first segment
        if(inner_point_cloud_of_bounds==null||inner_point_cloud_of_bounds.isEmpty()) { //break if no points are found within bounding box. This can be caused by exceeding the point cloud selection limit
            // The flag is written only when a selection limit is configured and a map was passed;
            // otherwise the caller's map is left untouched.
            if(limit_point_cloud_selection!=null&&monitoring!=null){
                monitoring.put("limit_point_cloud_selection",true);
            }
            return;
        }

        //Detect first rail segment
        middle = RailSegment.detectRailSegment0(inner_point_cloud_of_bounds, coordinates1, detector); //detect the first rail segment
        if(middle ==null){ //stop when segment 1 is not detected.
            Message.print("DetectorRails","First segment was not detected.");
            return;
        }
        // The target distance is taken once from the first segment and stays fixed for the whole
        // run, so every later segment is checked against it.
        double distTracks = middle.getDistRails(); //get the the distance between tracks through middle.

        //initialize function parameters
        rail = new Rail(middle);
        RailSegment previous = middle;
        int missed_sects = 0, stop_count = 0, del=0;

        //Detection loop : detect rail segments
        while (true) {
            // Counts loop iterations, including misses and refits, and serves as the segment
            // number in messages.
            stop_count++;
            //Break conditions of detection loop
            if (detector.monitorStopOrCancel()) {
                break;
            }

            //Print infomation in msg window
            Utils.print(false,"[detect] while w "+stop_count);
            if(stop_count%50==0) {
                Message.print("DetectorRails", "Number of segments of detected track: " + rail.getSegmentCount());
            }

            // While segments are missed, previous stays the last accepted segment, and the bounds
            // are built from it with the current count of consecutive misses.
            Coord3dDouble[] bounds = Utils.getBoundsNextSegment(previous, length,
                    detector.params._marginWindows,detector.params._marginWindowsZ,
                    missed_sects); //get bounding box of next segment
            inner_point_cloud_of_bounds = getPointCloudInBounds(bounds, previous.getAngle()); //get/filter points from point cloud within bounding box
            // Null is the only empty result, because getPointCloudInBounds never returns an empty
            // list.
            if(inner_point_cloud_of_bounds==null) {//break if no points are found within bounding box. This can be caused by exceeding the point cloud selection limit
                Utils.print(false,"[detect] break, coordinates == null");
                break;
            }

            // Detect next segment
            RailSegment next = RailSegment.detectRailSegment(inner_point_cloud_of_bounds, angle, bounds, previous, detector, false);

            //If a new segment is found, check the distance between tracks
            if (next !=null) {
                double currentDistTracks = next.getDistRails();
                double maxDistDiff = detector.params._variation_dist_tracks_max + detector.params._railTrackWidth;
                // The allowed deviation is effectively the configured variation plus 1.5 track
                // widths, since half a width is subtracted here and a full width is added to the
                // maximum. Example: target 1.435, measured 1.60, width 0.07, variation 0.05 gives
                // 0.165 - 0.035 = 0.13 against 0.12, so the segment is refitted.
                double currentDistDiff = Math.abs(distTracks - currentDistTracks) - 0.5*detector.params._railTrackWidth;
                if (currentDistDiff > maxDistDiff) { //If distance between tracks out of range of target distance, fit segment to target distance
                    Message.print("DetectorRails", "Segment " + stop_count + ": Distance between tracks different from target distance. Target distance between tracks: " + distTracks + "; distance between tracks: " + currentDistTracks+ "; \tmaximum variation: " + detector.params._variation_dist_tracks_max +".");
                    del++;
                    // Refitted segments and missed segments share one budget. del is reset only
                    // when a segment lies within range, and missed_sects only when a segment is
                    // accepted, so a mix of both in a row also ends detection.
                    if (del + missed_sects > detector.params._missedSegmentsMax) { //Optimize quality of detection result: break detection when specific amount of null segments is reached
                        Message.print("DetectorRails", "Segment " + stop_count + ": Detection stopped: maximum number of consecutive null segments reached.");
                        // Drops the last del - 1 segments from the track, since the current one was
                        // never added, so a trailing run of refitted segments does not remain in the result.
                        rail.removeLast(del - 1);
                        break;
                    }
                    Message.print("DetectorRails", "Segment " + stop_count + ": Find new segment using target distance between rail tracks.");
                    next = RailSegment.fitToDistance(next, inner_point_cloud_of_bounds, bounds, distTracks, detector);
                }else {
                    del = 0;
                }

            }

            //initialize function parameters
            if (next !=null) {
                missed_sects = 0;
                // The direction is corrected before the segment is stored and before its angle is
                // read, so the next search uses the corrected angle.
                next.correctDirection(previous); //correct direction of line segment angle
                rail.add(next); //Add line segment to rail track
                previous = next;
                angle = next.getAngle(); //Get angle of line segment

            } else {
                missed_sects++;
                if (missed_sects + del > detector.params._missedSegmentsMax) { //Optimize quality of detection result: break detection when specific amount of null segments is reached
                    Message.print("DetectorRails", "Segment " + stop_count + ": Detection stopped: maximum number of consecutive null segments reached.");
                    rail.removeLast(del);
                    break;
                }
                Message.print("DetectorRails", "Segment " + stop_count + ": Null segment found.");
            }

        }

        //Finalize detection process
        if (detector.monitorCancel()) {
            return;
        }
        rail.finalizeRail(detector.params._selectionTrackPoint, detector.params._distPrintPoints, detector.params._smoothMargin); //finalize detection: add coordinates to points to visualise rail track on map, smooth out track.

        //Snap center track to original detected line segment
        if(detector.params._snappedRail){
            Coordinate snappedPoint = null;
            //print information
            if(detector.params._snappedCenterCoordinate==null){
                Message.print("DetectorRails", "No coordinate received to snap center line.");
            }else{
                Message.print("DetectorRails", "Coordinate received to snap center line.");
            }
            //Transform snappedPoint to the detector CRS
            try {
                // Any exception, including one caused by an unset coordinate, leaves snappedPoint
                // null, and snapping then runs with a null point.
                snappedPoint = detector.params._snappedCenterCoordinate.transformTo(detector.DETECTOR_CRS).getCoordinate();
            } catch (Exception ex) {}

            rail.snapToStartCoordinates(coordinates1,snappedPoint); //snap rail track to original detected line segment
        }

        //Add detected track to the detector
        detector.addRail(rail);
        return;
    }

    /**
     * Function to handle the extend detection process.
     * @param coordinates1 : the 3 start coordinates of the detection.
     */
    protected void extendDetection(Coord3dDouble[] coordinates1){
        // No argument checks are made here, so coordinates1 must hold three coordinates and a
        // first segment must be detectable.
        double angle = Utils.getRotationAngle(OLine3D.fromCoordinates(coordinates1[0],coordinates1[1])); //get rotation angle of the first line segment
        double length = detector.params._segmentLength; //get input segment length

        Coord3dDouble[] bounds1 = Utils.getBoundsSegment1(coordinates1,angle,detector.params._marginWindows,detector.params._marginWindowsZ); //get bounding box of first segment
        List<Coord3dDouble> inner_point_cloud_of_bounds = getPointCloudInBounds(bounds1, angle); //get/filter points from point cloud within bounding box of the first segment
        if(inner_point_cloud_of_bounds==null) {
            return;
        }
        RailSegment middle = RailSegment.detectRailSegment0(inner_point_cloud_of_bounds, coordinates1, detector); ////detect the first rail segment
        double distTracks = middle.getDistRails(); // get the the distance between tracks through middle.

        //initialize function parameters
        rail.add(middle);
        RailSegment previous = middle;
        int missed_sects = 0, stop_count = 0, del=0;
        //Detection loop : detect rail segments
        while (true) {
            stop_count++;
            //Break conditions of detection loop
            if (stop_count%10 == 0 && detector.monitorStopOrCancel()) {
                break;
            }

            //Print infomation in msg window
            if(stop_count%50==0) {
                Message.print("DetectorRails", "Number of segments of detected track: " + rail.getSegmentCount());
            }
            Utils.print(false,"[detect] while w "+stop_count);

            Coord3dDouble[] bounds = Utils.getBoundsNextSegment(previous, length, detector.params._marginWindows,
                    detector.params._marginWindowsZ, missed_sects); //get bounding box of next segment
            inner_point_cloud_of_bounds = getPointCloudInBounds(bounds, previous.getAngle()); //get/filter points from point cloud within bounding box
            if(inner_point_cloud_of_bounds==null) {
                Utils.print(false,"[detect] break, coordinates == null");
                break;
            }

            // Detect next segment
            RailSegment next = RailSegment.detectRailSegment(inner_point_cloud_of_bounds, angle, bounds, previous, detector, false);

            //If a new segment is found, check the distance between tracks
            if (next != null) {
                double currentDistTracks = next.getDistRails();
                double maxDistDiff = detector.params._variation_dist_tracks_max + detector.params._railTrackWidth;
                double currentDistDiff = Math.abs(distTracks - currentDistTracks) - 0.5*detector.params._railTrackWidth;
                if (currentDistDiff > maxDistDiff) { //If distance between tracks out of range of target distance, fit segment to target distance
                    Message.print("DetectorRails", "Segment " + stop_count + ": Distance between tracks different from target distance. Target distance between tracks: " + distTracks + "; distance between tracks: " + currentDistTracks+ "; \tmaximum variation: " + detector.params._variation_dist_tracks_max +".");
                    del++;
                    if (del + missed_sects > detector.params._missedSegmentsMax) { //Break detection when specific amount of null segments is reached
                        Message.print("DetectorRails", "Segment " + stop_count + ": Detection stopped: maximum number of consecutive null segments reached.");
                        rail.removeLast(del - 1);
                        break;
                    }
                    Message.print("DetectorRails", "Segment " + stop_count + ": Find new segment using target distance between rail tracks.");
                    next = RailSegment.fitToDistance(next, inner_point_cloud_of_bounds, bounds, distTracks, detector);
                }else {
                    del = 0;
                }

            }

            //initialize function parameters
            if (next!=null) {
                missed_sects = 0;
                next.correctDirection(previous); //correct direction of line segment angle
                rail.add(next); //Add line segment to rail track
                previous = next;
                angle = next.getAngle(); //Get angle of line segment

            } else {
                missed_sects++;
                if (missed_sects + del > detector.params._missedSegmentsMax) { //Break detection when specific amount of null segments is reached
                    Message.print("DetectorRails", "Segment " + stop_count + ": Detection stopped: maximum number of consecutive null segments reached.");
                    rail.removeLast(del);
                    break;
                }
                Message.print("DetectorRails", "Segment " + stop_count + ": Null segment found.");
            }

        }

        //Finalize detection process
        if (detector.monitorCancel()) {
            return;
        }
        // The extended track is finalized in place and not passed to detector.addRail; callers
        // obtain it through getRail.
        rail.finalizeRail(detector.params._selectionTrackPoint, detector.params._distPrintPoints, detector.params._smoothMargin); //finalize detection: add coordinates to points to visualise rail track on map, smooth out track.

        //Snap center track to original detected line segment
        if(detector.params._snappedRail){
            Coordinate snappedPoint = null;
            //print information
            if(detector.params._snappedCenterCoordinate==null){
                Message.print("DetectorRails", "No coordinate received to snap center line.");
            }else{
                Message.print("DetectorRails", "Coordinate received to snap center line.");
            }
            //Transform snappedPoint to the detector CRS
            try {
                snappedPoint = detector.params._snappedCenterCoordinate.transformTo(detector.DETECTOR_CRS).getCoordinate();
            } catch (Exception ex) {}

            rail.snapToStartCoordinates(coordinates1,snappedPoint); //snap rail track to original detected line segment
        }
    }

    /**
     * Get all points of the point cloud that fall inside the track bounding box
     *
     * @param bounds corner coordinates of the bounding box
     * @param angle rotation angle of the bounding box
     * @return the points inside the bounding box, or null if there are none
     */
    private List<Coord3dDouble> getPointCloudInBounds(Coord3dDouble[] bounds, double angle){
        //Get bounding box of the Track
        SpatialBounds bounds2d = PointsUtils.getBounds(Arrays.asList(bounds)); //get bounding box of the given coordinates

        // The point cloud is first queried with the axis-aligned box around the corners. Points
        // and corners are then rotated by the segment angle so the tilted segment box becomes
        // axis-aligned and contains3D can test it exactly.
        List<Coord3dDouble> final_points_rotated = Rotations.rotateCoordinates3D(Utils.getPointCloudCoordinates(detector, bounds2d), angle); //Get all points of the point cloud within the bounds and rotate them
        SpatialBounds bounds_rotated = PointsUtils.getBounds(Arrays.asList(Rotations.rotateCoordinates3D(bounds, angle))); //Get bounds of the segment and rotate
        List<Coord3dDouble> inner_point_cloud_of_bounds = new ArrayList<>(); //Create empty list for points inside bounds
        for(Coord3dDouble point : final_points_rotated){ //Add rotated point to list if point in rotated bounds
            if(bounds_rotated.contains3D(point)){
                inner_point_cloud_of_bounds.add(point);
            }
        }
        // Returns null instead of an empty list, so callers only need a null check to detect an
        // empty selection.
        if(inner_point_cloud_of_bounds.isEmpty()){ //return null if no points of point cloud are within bounds
            return null;
        }
        // Points are returned in the original orientation so callers can compare them with
        // unrotated bounds and coordinates.
        return Rotations.rotateBackCoordinates3D(inner_point_cloud_of_bounds, angle); //rotate points back to original orientation
    }

    /**
     * Function for extend detector
     */
    protected List<Coord3dDouble> getLeftRail(){
        // rail stays null until detect has found a first segment.
        if(rail==null) return null;
        return rail.getLeftRail();
    }

    /**
     * Function for extend detector
     */
    protected List<Coord3dDouble> getRightRail(){
        if(rail==null) return null;
        return rail.getRightRail();
    }

    /**
     * Function for extend detector
     */
    protected Rail getRail(){
        return rail;
    }

}
