package com.torvibex.app.ext.feature_detection.geo_calibration;

import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * This is the GeoCalibration Detector class. It implements the calibration algorithm.
 */

public class GeoCalibration extends StandardDetector
{

    public static String MODULE = "GeoCalibration";

    //True if the model must be stored for external detector execution.
    private static boolean storeModel = false;
    private static Model model = null;

    //Output file location.
    private static String targetCRS;
    //CRS for calibration points file.
    private static String calibrationCRS;

    /*
    *   Calibration parameters
    */

    //Mark width.
    protected double _markWidth = 0.305;
    //Mark height.
    private double markHeight = 0.610;
    //Markers neighbourhood.
    private double neighbourhood = 1.0;
    //Reflectivity threshold, to verify if a marker is valid.
    private Integer reflectivityThreshold = 20000;
    //Number of points inside the marker used as a reference. The detection quality of a marker
    //with more points than this number is not affected.
    private int referenceNumPointsInside = 200;

    //List of calibration points.
    private CalibrationPoint[] points;
    //List of the calibrated markers.
    private Marker[] markers;


    /**
     * Creates a new GeoCalibration detector with the given point cloud and parameters.
     * @param pointCloudPath Path to the point cloud
     * @param params Parameters
     */
    public GeoCalibration(String pointCloudPath, TreeMap<String, Object> params)
    {

        // Each parameter is read in its own try so that a missing key (null unboxing) or a value
        // of another boxed type (ClassCastException) only keeps that field's default. For example,
        // an Integer stored under MARK_WIDTH leaves 0.305.
        try{
            this._markWidth = (double) params.get(ParamsDefinition.MARK_WIDTH);
        }
        catch(Exception e){}
        try{
            this.markHeight = (double) params.get(ParamsDefinition.MARK_HEIGHT);
        }
        catch(Exception e){}
        try{
            this.neighbourhood = (double) params.get(ParamsDefinition.NEIGHBOURHOOD);
        }
        catch(Exception e){}
        try{
            this.reflectivityThreshold = (int) params.get(ParamsDefinition.REFLECTIVITY_THRESHOLD);
        }
        catch(Exception e){}
        try{
            this.referenceNumPointsInside = (int) params.get(ParamsDefinition.REF_NUM_PTS_INSIDE);
        }
        catch(Exception e){}

        // A failure here is only printed. calibrate then returns without doing any work if no
        // point cloud is set.
        try {
            this.setPointCloudAndLocalCRS(pointCloudPath);
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Calibrates the given list of calibration points. Note that coordinates may be on a different
     * CRS that the point cloud. They will be converted before detection.
     * @param points Calibration points
     * @param sourceCRS CRS of points
     * @param monitor ProgressMonitor to display progress information and cancel processing
     */
    private void calibrate(CalibrationPoint[] points, String sourceCRS, ProgressMonitor monitor){

        //Checks if a point cloud is loaded.
        if(this.pointCloud == null)
            return;

        super.setProgressMonitor(monitor);
        super.startNewTaskMonitor("Calibrate GCPs");

        //Stores the points only if the list is not empty.
        if(points != null && points.length != 0) {

            this.points = points;

            //converts coordinates crs
            for(int i = 0; i < points.length; i++){
                // Converts the caller's objects in place into DETECTOR_CRS, the CRS that the
                // neighbourhood search below uses for the coordinate.
                points[i].updateCRS(sourceCRS, this.DETECTOR_CRS);
            }
        }

        // this.points is assigned only from a non-empty array. An empty or null array on a fresh
        // detector ends here, while a detector that already calibrated reuses its earlier points.
        if(this.points == null) {
            Message.print(this.MODULE, "No calibration points found.");
            this.finishTaskMonitor();
            return;
        }

        //Initializes the markers list.
        markers = new Marker[this.points.length];

        Message.print(this.MODULE, "Starting calibration of " + this.points.length + " positions.");

        // Each point advances the monitor by 1/n, e.g. 4 points give 0.25 each. The step is added
        // before the point is processed.
        double stepInMonitor = 1./(1.*this.points.length);
        //Calibrates each position.
        for(int i = 0; i < this.points.length; i++)
        {
            // Logs points 1, 11, 21 and so on.
            if(i % 10 == 0) Message.print(this.MODULE, "Calibrating position no. " + (i+1) + ".");

            if(this.monitorStopOrCancel()){
                break;
            }

            //Updates monitor progress.
            this.updateMonitorBy(stepInMonitor);

            Coordinate coordinate = this.points[i].getCoordinate();

            //Gets the points near the calibration point.
            List neighborhood = Utils.getNeighborhood(this.pointCloud, this.POINTCLOUD_CRS, coordinate, this.DETECTOR_CRS, this.neighbourhood);
            // A point with no cloud points around it keeps a null marker. Such points get no
            // quality and produce no detected feature.
            if(neighborhood.isEmpty())
                continue;

            //Computes the calibrated marker for this neighborhood.
            Marker marker = this.calibrateNeighborhood(this.points[i], neighborhood);

            if(this.monitorStopOrCancel()){
                break;
            }

            //Fails? Creates and put at the calibration point coordinate.
            if(marker == null){
                // Fallback so that every point with a non-empty neighbourhood gets a marker,
                // centred on the calibration XY.
                marker = new Marker(this._markWidth, this.markHeight, this.points[i]);
                marker.translateTo(coordinate.getX(), coordinate.getY());
            }

            // Set for found and fallback markers alike; computeDetectionQualities reads this
            // count.
            marker.setNumberOfPoints(neighborhood, this.reflectivityThreshold);

            //Adds the marker to the markers list.
            this.markers[i] = marker;

        }

        //Cancels processing?
        if(monitorCancel())
            return;

        //Computes the detection qualities of calibrated markers.
        this.computeDetectionQualities();

        this.finishTaskMonitor();

    }

    /**
     * Calibrates the given marker neighborhood.
     * @param calibrationPoint Calibration point
     * @param neighborhood Marker neighborhood
     * @return Calibrated marker
     */
    private Marker calibrateNeighborhood(CalibrationPoint calibrationPoint, List neighborhood){

        // Stays null when no pass finds reflective points or when the first pass already falls
        // below the threshold. The caller then builds the fallback marker.
        Marker bestMarker = null;

        //Gets the reflectivity behaviour of the neighborhood.
        ReflectivityBehaviour reflectivityBehaviour = new ReflectivityBehaviour(neighborhood);

        List reflectivePts = new ArrayList<>();

        /*
        *   Gets clusters of reflective points using different reflectivity values.
        *   In each iteration, the intensity of the reflective points decreases.
        */

        for(double p = 0.9; p >= 0.6; p -= 0.1){

            // p starts at 0.9 and drops by 0.1 while it stays at or above 0.6. Repeated
            // subtraction of 0.1 is inexact, so the values are only approximately 0.8, 0.7 and so
            // on. A marker found in an earlier pass is kept as the start of the next one.
            if(this.monitorStopOrCancel())
                break;

            // Stops the passes once the intensity level for p is below the configured threshold.
            // Lower p only admits weaker points after that, so no later pass is tried.
            if (this.reflectivityThreshold != null) {
                double threshold = reflectivityBehaviour.getThreshold(p);
                if(threshold < this.reflectivityThreshold)
                    break;
            }

            // The same list is handed over in every pass.
            reflectivityBehaviour.getPoints(p, reflectivePts);

            //any reflective point? continue to next iteration
            if(reflectivePts.isEmpty())
                continue;

            //converts list of points to list of coordinates
            List<Coord3dDouble> coordinates = PointsUtils.toCoordinates(reflectivePts);

            /*
            *   Creates a new marker if no best marker was found yet.
            */
            if(bestMarker == null)
                bestMarker = new Marker(this._markWidth, this.markHeight, calibrationPoint);

            //Uses the smaller mark dimension.
            double markDim;
            // The smaller side is used so that a cluster parameter never exceeds either side of
            // the mark.
            if(this._markWidth < this.markHeight)
                markDim = this._markWidth;
            else
                markDim = this.markHeight;

            /*
            *   Gets clusters of reflective points to find the best marker.
            */
            double radius = bestMarker.getDiagonal();
            // The marker diagonal is used as the cluster radius, so one cluster can span a whole
            // mark.
            List<List<Coord3dDouble>> clusters = Utils.getClusters(coordinates, radius, markDim);

            /*
            *   Gets the max num of points inside the marker.
            */
            int maxPointsDetected = bestMarker.getNumPointsInside(coordinates);
            //Best marker found among the clusters of this iteration.
            Marker clusterMarker = null;


            /*
            *   For each cluster, gets the marker bounding box and the number of points inside.
            */
            for(List<Coord3dDouble> cluster : clusters){

                if(this.monitorStopOrCancel())
                    break;

                // Measured around bestMarker's current position. Earlier clusters of this pass may
                // already have moved it through adjustToPoints, so the value is recomputed for
                // each cluster.
                double clusterPercentReflective = bestMarker.getPercentHighReflectivePts(
                                                    reflectivityBehaviour.getThreshold(p),
                                                    reflectivityBehaviour.getPoints(bestMarker.getSPart()));

                /*
                *   If the best marker is inside a cluster, then uses this marker.
                */
                if(bestMarker.getNumPointsInside(cluster) > 0 && clusterPercentReflective > 0.5){
                    //Adjust this to the marker points.
                    bestMarker.adjustToPoints(cluster);
                    int pointsInside = bestMarker.getNumPointsInside(cluster);
                    //Checks if it is the best number of points detected up to now.
                    if(pointsInside > maxPointsDetected){
                        maxPointsDetected = pointsInside;
                        // Cloned so that later adjustments of bestMarker in this pass do not
                        // change the recorded candidate.
                        clusterMarker = bestMarker.clone();
                    }
                    continue;
                }

                //If the best marker is not inside the cluster, creates a new marker.
                Marker newMarker = new Marker(this._markWidth, this.markHeight, calibrationPoint);
                //Adjust to the marker points, putting it near the cluster.
                newMarker.adjustToPoints(cluster);
                //Number of points detected using this marker.
                int clusterPointsDetected = newMarker.getNumPointsInside(cluster);


                double clusterReflectiveness = clusterPercentReflective;
                //Checks if it is the best number of points detected up to now.
                if(clusterPointsDetected <= maxPointsDetected || clusterReflectiveness < 0.5)
                    continue;

                maxPointsDetected = clusterPointsDetected;
                clusterMarker = newMarker.clone();
            }

            // The best candidate of this pass becomes the starting marker for the next pass.
            if(clusterMarker != null)
                bestMarker = clusterMarker.clone();

        }

        return bestMarker;
    }

    /**
     * Computes the detection qualities of the calibrated markers. This is a value between 0 and 1, where
     * 0 is the minimum quality and 1 is the maximum quality. This quality value indicates the probability
     * that a marker is well calibrated.
     * This is just a user indication.
     */
    private void computeDetectionQualities(){

        if(this.markers == null || this.markers.length == 0)
            return;

        // Example with a reference of 200: 185 points reach the 0.9 band (180 or more), giving a
        // quality of 0.9 times the high-reflective share.
        double refNumPtsInside = referenceNumPointsInside;

        for(int i = 0; i < this.markers.length; i++){

            if(monitorCancel()){
                return;
            }

            if(this.markers[i] == null)
                continue;

            //Gets the number of points inside the marker and the % of high reflective points.
            int numPointsInside = this.markers[i].getNumPointsInside();
            double percentHighReflectivePts = this.markers[i].getPercentHighReflectivePts();

            double quality;

            // The quality is the band factor times the share. Fewer than 5% of the reference
            // (under 10 points for 200) gives 0. A reference of 0 puts every marker in the top
            // band.
            if(numPointsInside >= refNumPtsInside){
                quality = 1.0*percentHighReflectivePts;
            } else if( numPointsInside >= 0.9 * refNumPtsInside) {
                quality = 0.9*percentHighReflectivePts;
            } else if( numPointsInside >= 0.8 * refNumPtsInside) {
                quality = 0.8*percentHighReflectivePts;
            } else if( numPointsInside >= 0.7 * refNumPtsInside) {
                quality = 0.7*percentHighReflectivePts;
            } else if( numPointsInside >= 0.6 * refNumPtsInside) {
                quality = 0.6*percentHighReflectivePts;
            } else if( numPointsInside >= 0.5 * refNumPtsInside) {
                quality = 0.5*percentHighReflectivePts;
            } else if( numPointsInside >= 0.4 * refNumPtsInside) {
                quality = 0.4*percentHighReflectivePts;
            } else if( numPointsInside >= 0.3 * refNumPtsInside) {
                quality = 0.3*percentHighReflectivePts;
            } else if( numPointsInside >= 0.2 * refNumPtsInside) {
                quality = 0.2*percentHighReflectivePts;
            } else if( numPointsInside >= 0.1 * refNumPtsInside) {
                quality = 0.1*percentHighReflectivePts;
            } else if( numPointsInside >= 0.05 * refNumPtsInside) {
                quality = 0.05*percentHighReflectivePts;
            } else{
                quality = 0.0;
            }

            this.markers[i].setDetectionQuality(quality);

        }

    }

    /**
     * Builds a list of DetectedFeatures using the calibrated markers list. Note that the information of
     * the markers that have not been calibrated will not be stored.
     * @param attGeneralDef Attribute General definition
     * @param outputCRS CRS of the output file
     * @return List of DetectedFeatures
     */
    private List<DetectedFeature> buildDetectedFeatures(AttributeDefinition attGeneralDef, String outputCRS){

        //Initializes the list of detections.
        List<DetectedFeature> detections = new ArrayList<>();

        // Returns an empty list, not null, when there is nothing to build.
        if(this.markers == null || this.markers.length == 0)
            return detections;

        //Builds the model.
        Model model = Marker.getModel(attGeneralDef);

        // The model is kept in a static field only when main set storeModel, so that Utils.print
        // can use it afterwards.
        if(this.storeModel)
            this.model = model;

        TreeMap<Object, List<Integer>> primitiveToFeaturesMap = new TreeMap<>();

        int numObjects = model.getObjectCount();
        // Object IDs start at model object count + 1 and increase only for non-null markers, so
        // they do not follow the calibration point indices.
        int ptNum = 1;
        for(int i = 0; i < this.markers.length; i++){
            if(this.markers[i] == null)
                continue;

            /*
            *   Converts the center location to the output CRS.
            */
            Coord3dDouble coord = CRSTransform.transformCoordinate(this.markers[i].getCenter(), this.DETECTOR_CRS, outputCRS);
            AttributeSet attributeSet = AttributeSet.create(model.getDefinition().getAttributeSet(0), 0L, this.markers[i].getLegend(), true);

            SpatialInformationObject sio = SpatialInformationObject.create(ptNum+numObjects, SpatialPoint.create(CoordinateModel.CM_3D, coord), attributeSet);

            // All detections share one primitiveToFeaturesMap instance.
            detections.add(new DetectedFeature(model.getDefinition(), outputCRS, sio, primitiveToFeaturesMap, this.markers[i].getDetectionQuality()));

            ptNum++;
        }

        this.finishTaskMonitor();

        return detections;
    }

    /**
     * Calibrates the given list of calibration points using the Geo-Calibration algorithm.
     *
     * @param args Command line arguments
     */
    public static void main(String[] args) throws Exception {
        try {
            Arguments arguments = new Arguments(args);
            Start.init(arguments);

            String pointCloudLocation = null;
            String calibrationPointsLoc = null;
            String outputLocation = null;

            try {
                // A missing argument leaves the location null.
                pointCloudLocation = arguments.getValue(ParamsDefinition.SOURCE);
            }
            catch(Exception e){}

            try {
                calibrationPointsLoc = arguments.getValue(ParamsDefinition.CALIBRATIONPTS);
            }
            catch(Exception e){}

            try {
                outputLocation = arguments.getValue(ParamsDefinition.TARGET);
            } catch (Exception e) {}

            // Static state, so only one calibration per process is meant to use it.
            storeModel = true;
            calibrationCRS = FileUtils.getFileCRS(calibrationPointsLoc);
            targetCRS = outputLocation;

            // The null parameters fall back to the constructor defaults, and there is no progress
            // monitor.
            List<DetectedFeature> detections = calibratePositions(pointCloudLocation, calibrationPointsLoc,
                    null,null,null, null, null, null);

            Utils.print(detections, model, targetCRS, calibrationCRS);

            Start.exit(0);

        } catch (Exception e) {
            e.printStackTrace();
            Start.exit(1);
        }
        // Not reached on either path, since both exit above.
        Start.exit(0);
    }

    /**
     * Calibrates the given list of calibration points using the Geo-Calibration algorithm.
     * The calibrationPointsPath should point to a valid GIS file with a valid CRS authority name attribute.
     * @param pointCloudPath Path to the input point cloud
     * @param calibrationPointsPath Path to the vector file with the calibration points
     * @param markWidth Calibration mark width
     * @param markHeight Calibration mark height
     * @param neighbourhood Calibration mark neighborhood
     * @param reflectivityThreshold Reflectivity threshold, to verify if a marker is valid
     * @param monitor ProgressMonitor to display progress information and cancel processing
     * @return List of DetectedFeatures
     */
    public static List<DetectedFeature> calibratePositions(String pointCloudPath,
                                                           String calibrationPointsPath,
                                                           Double markWidth,
                                                           Double markHeight,
                                                           Double neighbourhood,
                                                           Integer reflectivityThreshold,
                                                           ProgressMonitor monitor){

        // A null referenceNumPointsInside keeps the default of 200.
        return calibratePositions(pointCloudPath,calibrationPointsPath,markWidth,markHeight,neighbourhood,
                reflectivityThreshold,null,monitor);

    }

    /**
     * Calibrates the given list of calibration points using the Geo-Calibration algorithm.
     * The calibrationPointsPath should point to a valid GIS file with a valid CRS authority name attribute.
     * @param pointCloudPath Path to the input point cloud
     * @param calibrationPointsPath Path to the vector file with the calibration points
     * @param markWidth Calibration mark width
     * @param markHeight Calibration mark height
     * @param neighbourhood Calibration mark neighborhood
     * @param reflectivityThreshold Reflectivity threshold, to verify if a marker is valid
     * @param referenceNumPointsInside Number of points inside the marker used as a reference.
     * @param monitor ProgressMonitor to display progress information and cancel processing
     * @return List of DetectedFeatures
     */
    public static List<DetectedFeature> calibratePositions(String pointCloudPath,
                                                           String calibrationPointsPath,
                                                           Double markWidth,
                                                           Double markHeight,
                                                           Double neighbourhood,
                                                           Integer reflectivityThreshold,
                                                           Integer referenceNumPointsInside,
                                                           ProgressMonitor monitor){

        //List of calibration points.
        List<CalibrationPoint> points = new ArrayList<>();

        //Gets the CRS of the calibration points file.
        String CRSString = FileUtils.getFileCRS(calibrationPointsPath);

        //Builds the AttributeDefinition object with the attributes of the input file.
        AttributeDefinition attGeneralDef = null;

        try {
            // An exception is only printed. points may still be partly filled while attGeneralDef
            // stays null.
            attGeneralDef = Utils.getCalibrationPoints(calibrationPointsPath, points);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns null rather than an empty list, so callers must check for null.
        if(points.isEmpty()){
            Message.print(MODULE, "Error: no calibration points found.");
            return null;
        }

        TreeMap<String, Object> params = new TreeMap<>();

        // Only non-null values are stored, so absent ones keep the constructor defaults.
        if(markWidth != null)
            params.put(ParamsDefinition.MARK_WIDTH, markWidth);

        if(markHeight != null)
            params.put(ParamsDefinition.MARK_HEIGHT, markHeight);

        if(neighbourhood != null)
            params.put(ParamsDefinition.NEIGHBOURHOOD, neighbourhood);

        if(reflectivityThreshold != null)
            params.put(ParamsDefinition.REFLECTIVITY_THRESHOLD, reflectivityThreshold);

        if(referenceNumPointsInside != null)
            params.put(ParamsDefinition.REF_NUM_PTS_INSIDE, referenceNumPointsInside);

        //Creates a new GeoCalibration detector with the given parameters.
        GeoCalibration geoCalibration = new GeoCalibration(pointCloudPath, params);

        //Calibrates the positions.
        geoCalibration.calibrate(points.toArray(new CalibrationPoint[points.size()]), CRSString, monitor);

        // Cancellation also returns null, the same result as having no calibration points.
        if(geoCalibration.monitorCancel()){
            geoCalibration.finishTaskMonitor();
            return null;
        }

        // The output uses the CRS of the calibration points file, not the point cloud CRS.
        return geoCalibration.buildDetectedFeatures(attGeneralDef, CRSString);
    }


}
