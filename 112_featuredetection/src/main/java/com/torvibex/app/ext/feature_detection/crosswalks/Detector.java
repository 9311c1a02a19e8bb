/*
 * Turns two user-picked coordinates into a crosswalk feature, either as a generic stripe pattern
 * laid along the line between them or by fitting that pattern to nearby point-cloud points.
 * startDetection is the entry point. It builds the line and gets stripe positions from
 * generateCrosswalkLines. For detection it gathers candidates through getPointsArea and getPoints,
 * then hands them to a Crosswalk for repositioning, checking and expansion. The wrapped
 * CrosswalkDetector supplies parameters, point cloud, CRS values and the task monitor, and
 * receives the finished feature.
 */
package com.torvibex.app.ext.feature_detection.crosswalks;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.message.Message;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Detector {
    /**
     * Source of parameters, point cloud and monitor; Utils.getContext also reads it directly
     * through this field.
     */
    protected CrosswalkDetector detector;
    /**
     * Set only once startDetection has accepted exactly two coordinates; null before that.
     */
    private Coord3dDouble[] userCoordinates;

    public Detector(CrosswalkDetector detector) {
        this.detector = detector;
    }

    /**
     * args may be null; when given, it receives the limit_point_cloud_selection flag if no points
     * were found while a point cloud selection is set. Returns without adding a feature on a bad
     * coordinate count, an empty search area or cancellation.
     */
    protected void startDetection(Coord3dDouble[] coordinates, Map<String, Object> args){
        double stripeSize = detector.params._stripeSize;
        double searchRadius = detector.params._searchRadius;
        double spaceSize = detector.params._spaceSize;
        String pointCloudSelection = detector.params._pointCloudSelection;

        detector.startNewTaskMonitor("Getting crosswalk...");//let the app/ext know the task's name

        // Exactly two coordinates define the crosswalk axis; anything else is reported and
        // ignored.
        if(coordinates == null || coordinates.length != 2){
            Message.print(CrosswalkDetector.MODULE, "Number of coordinates required to start: " + 2 + ".");
            if(coordinates == null) {
                Message.print(CrosswalkDetector.MODULE, "Number of coordinates received: " + 0 + ".");
            }
            else{
                Message.print(CrosswalkDetector.MODULE, "Number of coordinates received: " + coordinates.length + ".");
            }
            return;
        }

        userCoordinates = coordinates;
        OLine2D userLine = OLine2D.fromCoordinates(coordinates[0], coordinates[1]);//create a line from the user selected coordinates

        Crosswalk cw;

        if(detector.params._returnGeneric) { //CREATE GENERIC CROSSWALK

            Message.print(CrosswalkDetector.MODULE, "Creating generic crosswalk by user request.");

            double[] stripeLines = generateCrosswalkLines(userLine, stripeSize, spaceSize);//generate the stripe lines (coordinates in the line where square-wave type transitions occur.
            cw = new Crosswalk(userLine, stripeLines);//create the crosswalk from the user line and the calculated stripes
            cw.generateGeneric(this);//generate generic feature

        }else{ //DETECT CROSSWALK

            Message.print(CrosswalkDetector.MODULE, "Detecting crosswalk...");

            List<CloudPoint> candidatePoints;
            SPath searchArea;

            //generate the part and convert it into an area
            Coord2dDouble[] coords = new Coord2dDouble[4];

            // Stripe size on the line's parameter scale, where the endpoints sit at 0 and 1, so
            // the search area reaches one stripe beyond each end.
            double distance = LineUtils.convertToLineDistance(userLine, stripeSize);

            OLine2D innerLine = LineUtils.getPerpendicular(userLine, -distance);
            OLine2D outerLine = LineUtils.getPerpendicular(userLine, 1.0 + distance);

            OLine2D innerPerp = innerLine;
            OLine2D outerPerp = outerLine;
            double p = searchRadius;
            // Corners lie searchRadius to either side of each projected user endpoint, converted
            // to that perpendicular's own scale. The order is 0,1 on the inner side, then 2,3
            // reversed on the outer side, so the outline runs around the quadrilateral without
            // crossing.
            double ratio = LineUtils.convertToLineDistance(innerPerp, p);
            double currentR = innerPerp.getProjection(userLine.getPoint0());
            coords[0] = innerPerp.getPoint(currentR - ratio).getCoordinate();
            coords[1] = innerPerp.getPoint(currentR + ratio).getCoordinate();

            ratio = LineUtils.convertToLineDistance(outerPerp, p);
            currentR = outerPerp.getProjection(userLine.getPoint1());
            coords[2] = outerPerp.getPoint(currentR + ratio).getCoordinate();
            coords[3] = outerPerp.getPoint(currentR - ratio).getCoordinate();

            searchArea = SPath.fromPart(SPart.fromCoordinates(coords, true));

            candidatePoints = null;
            try {
                candidatePoints = getPointsArea(searchArea);//get points within search area
            }catch(Exception e){
                Message.printError("", e, "Error while get coordinates");
            }

            // getPointsArea returns null when the bounding box holds no points, but an empty list
            // when none fall inside the polygon, so both are checked.
            if(candidatePoints == null || candidatePoints.isEmpty()){//if no points were found
                Message.print(CrosswalkDetector.MODULE, "No pointcloud coordinates found at the location.");

                if(pointCloudSelection != null && args != null){//if detection was not done over the whole point cloud
                    args.put("limit_point_cloud_selection", true);//let the caller know that the point selection was limited
                }
                return;
            }

            Message.print(CrosswalkDetector.MODULE, "Generating crosswalk lines...");

            double[] stripeLines = generateCrosswalkLines(userLine, stripeSize, spaceSize);
            cw = new Crosswalk(userLine, stripeLines);

            detector.updateMonitorTo(0.1);

            Message.print(CrosswalkDetector.MODULE, "Repositioning crosswalk lines...");

            //reposition
            cw.repositionXY(candidatePoints, detector);
            detector.updateMonitorTo(0.25);
            cw.repositionRotation(candidatePoints, detector);
            detector.updateMonitorTo(0.40);
            // A second XY pass re-centres the pattern after the rotation step has changed it.
            cw.repositionXY(candidatePoints, detector);
            detector.updateMonitorTo(0.55);

            // Checked after repositioning so a cancelled run adds no feature.
            if(detector.monitorStopOrCancel()){
                return;
            }

            // A failed check still yields a feature, built as a generic crosswalk.
            if(cw.detectionSuccessful(candidatePoints, detector)) {
                //expand
                Message.print(CrosswalkDetector.MODULE, "Expanding crosswalk...");
                cw.expand(this);
            }else{
                Message.print(CrosswalkDetector.MODULE, "Detection unsuccessful. Generating generic feature...");
                cw.generateGeneric(this);
            }

            detector.updateMonitorTo(0.95);
        }

        Message.print(CrosswalkDetector.MODULE, "Detection of crosswalk finished.");
        detector.addDetectedFeature(cw);
        detector.finishTaskMonitor();

    }

    /**
     * Returns stripe edges as parameter values in start/end pairs. Each stripe is lowStripe wide,
     * and stripe centres are spaced lowStripe plus hiStripe apart. With lowStripe 0.1 and hiStripe
     * 0.15, the centres 0, 0.25, 0.5, 0.75 and 1.0 give -0.05, 0.05, 0.2, 0.3 … 0.95, 1.05, ten
     * values. Cancellation returns the pairs built so far.
     */
    protected double[] generateCrosswalkLines(OLine2D line, double stripeSize, double spaceSize){

        List<Double> T = new ArrayList<>();

        double lowStripe = LineUtils.convertToLineDistance(line, stripeSize);
        double hiStripe = LineUtils.convertToLineDistance(line, spaceSize);

        for(double current = 0.0; current < 1.0 + 0.5 * lowStripe; current += hiStripe + lowStripe){// + 0.5*lowStripe is for making sure a stripe is shown at the end

            if(detector.monitorStopOrCancel()){
                break;
            }

            T.add(current - 0.5*lowStripe);
            T.add(current + 0.5*lowStripe);
        }

        double[] array = new double[T.size()];
        for(int i = 0; i < T.size(); i++){
            array[i] = T.get(i);
        }
        return array;
    }

    /**
     * Queries the path's bounding box first, then keeps only points whose XY lies inside the path;
     * on cancellation the points tested so far are returned.
     */
    protected List<CloudPoint> getPointsArea(SPath path) throws Exception{

        Coordinate[] coords = path.listCoordinates();
        List<CloudPoint> cloudPoints = getPoints(SpatialBounds.fromCoordinateList(coords));

        if(cloudPoints == null || cloudPoints.isEmpty()) {
            return null;
        }

        List<CloudPoint> inside = new ArrayList<>();
        for(CloudPoint point : cloudPoints){
            if(detector.monitorStopOrCancel()){
                break;
            }

            if(path.contains(new Point2D.Double(point.getX(), point.getY()))){
                inside.add(point);
            }
        }

        return inside;
    }

    /**
     * @return
     *      User coordinates received when detection was invoked.
     */
    protected Coord3dDouble[] getUserCoordinates(){
        return userCoordinates;
    }

    /**
     * Clears the static debugPrintFinal flag before delegating.
     */
    protected void print(List<Coord3dDouble> coords){
        CrosswalkDetector.debugPrintFinal = false;
        detector.print(coords);
    }

    /**
     * Passes the point cloud, both CRS values and the classification include and exclude lists
     * from the params.
     */
    protected List<CloudPoint> getPoints(SpatialBounds bounds){
        return PointCloudUtils.getCloudPointsBounds2D(detector.pointCloud, detector.POINTCLOUD_CRS, detector.DETECTOR_CRS,
                bounds, 0.0, detector.params.classificationInclude, detector.params.classificationExclude);
    }

}
