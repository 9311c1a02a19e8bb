/*
 * Runs template-based 3D object detection over point clouds by handing the work to a Detector
 * built on this instance. Both detectFeatures overloads rebuild params and the detected-object
 * list and load the feature parameters. Then, for each point cloud, they select it with
 * setPointCloudAndLocalCRS and call startDetection, and both return null. When singleSourceMode is
 * on, which main and mainSAVE set, the cloud comes from sourcePath and the data set arguments are
 * not read. main builds the parameter map from command-line values and starts one run.
 */
package com.torvibex.app.ext.feature_detection.object;

import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ObjectDetector extends StandardDetector implements FeatureDetector {
	/**
	 * Tag passed to Message.print for the execution-time lines.
	 */
	public static String MODULE = "ObjectDetector";
	
	public static String FEATURETYPE=DetectorManager.FEATURETYPE_TEMPLATE_3D;
	/**
	 * main and mainSAVE pass METHOD in the featureType slot of detectFeatures.
	 */
	public static String METHOD="automated";
	
	/**
	 * Replaced by a fresh instance on construction and at the start of each detectFeatures call,
	 * so settings do not carry over between runs.
	 */
	protected Params params;
	/**
	 * Starts empty on each run through resetDetector.
	 */
	protected List<ObjectDetected> detectedObjects;
	
	public ObjectDetector() {
		resetDetector();
	}
	/**
	 * Called from the constructor and from both detectFeatures overloads, before the monitor and
	 * parameters are set.
	 */
	private void resetDetector(){
		params = new Params();
		detectedObjects = new ArrayList<ObjectDetected>();
	}
	
	public String getName() {
		return null;
	}

	public String getFeatureName() {
		return null;
	}

	public String getFeaturesName() {
		return null;
	}

	public String getFeatureType() {
		return null;
	}

	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
		return null;
	}

	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return null;
	}

	/**
	 * Reports no supported type and method pair, just as getFeatureType returns null rather than
	 * FEATURETYPE.
	 */
	public boolean canDetectFeatures(String featureType, String detectionMethod) {
		return false;
	}

	public ArrayList<DetectedFeature> detectFeatures(String featureType,
			String detectionMethod, ArrayList<I_DataSet> dataSets,
			Object starting_points, String crs_starting_points,
			Map<String, Object> featureParameters,
			Map<String, Object> detectionParameters,
			ProgressMonitor monitor) throws Exception {
		// The reset comes first so the parameters loaded next land in a fresh Params.
		resetDetector();
		setProgressMonitor(monitor);
		
		// Get parameters
        params.setDetectionParameters(featureParameters);
        

        // The Detector gets this instance after params are loaded; each startDetection then runs
        // on the point cloud selected just before it.
        Detector detector = new Detector(this);
        // In single-source mode dataSets is not read, so it may be null.
        if(singleSourceMode){

			setPointCloudAndLocalCRS(sourcePath);
			detector.startDetection(starting_points, crs_starting_points);
		}else{
			// The same start points and start CRS are reused for every data set.
			for(int i=0;i<dataSets.size();i++){
				setPointCloudAndLocalCRS(dataSets.get(i).getDataSetName());
				detector.startDetection(starting_points, crs_starting_points);
			}
		}
		return null;
	}

	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType,
			I_DataSet dataSet, Object starting_points,
			String detectionMethod, Map<String, Object> featureParameters,
			Map<String, Object> detectionParameters,
			ProgressMonitor monitor) throws Exception {
		resetDetector();
		setProgressMonitor(monitor);
		
		params.setDetectionParameters(featureParameters);
		

        Detector detector = new Detector(this);
        // main calls this overload with a null dataSet, relying on singleSourceMode so the else
        // branch does not run.
        if(singleSourceMode){

			setPointCloudAndLocalCRS(sourcePath);
			// Here detectionMethod is passed as the CRS of the start points, the slot
			// crs_starting_points fills in the list overload.
			detector.startDetection(starting_points, detectionMethod);
		}else{
			setPointCloudAndLocalCRS(dataSet.getDataSetName());
			detector.startDetection(starting_points, detectionMethod);
		}
		
        return null;
	}

	public String getIntermediateResults(ArrayList<DetectedFeature> features,
			ArrayList<SpatialInformationObject> spatialObjects,
			ArrayList<SpatialPoint> pointList,
			ArrayList<SpatialLine> lineList, ArrayList<SpatialArea> areaList) {
		return null;
	}

	public boolean displayProgressbar() {
		return false;
	}

	public ArrayList<AttachmentObject> getAttachments(File dataSet) {
		return null;
	}

	@Override
	public boolean detectObjects(String detectionMethodOrCRS,
			String objectName, ArrayList<I_DataSet> pointCloudPathList,
			Map<String, Object> objectDetectionParameters,
			Map<String, Object> objectRecognitionParameters,
			ProgressMonitor progressMonitor) throws Exception {
		
		    return false;
	}

	public boolean createSelectionFile(I_DataSet pointcloudPath,
			File selectionPath, SpatialBox selectionBoundaryInPCCRS,
			ViewDefinition view, Map<String, Object> selectionParameters,
			ProgressMonitor progressMonitor) throws Exception {
		return false;
	}

	@Override
	public boolean clearGround(File pointcloudPath, File selectionPath,
			ViewDefinition view, Map<String, Object> groundParameters,
			ProgressMonitor progressMonitor) throws Exception {
		return false;
	}

	/**
	 * Only initialises the environment from arguments and logs the elapsed time; no detection
	 * runs.
	 */
	public static void main1(String [] args) throws Exception{
		try{
			long millis = System.currentTimeMillis();
		    // Initialize environment
			Arguments arguments;	
            Start.init(arguments = new Arguments(args));
            
            
            // Milliseconds divided by 1000. give fractional seconds, so 2500 ms prints as 2.5 sec.
            Message.print(MODULE," _______ Execution time: " + (System.currentTimeMillis()-millis)/1000.+" sec.");
            // Exit with no errors
            Start.exit(0);

		}
		catch(Exception e){
            e.printStackTrace();
            // Exit with error
            Start.exit(1);
		}
	
	
	
	}

	/**
	 * Set true by main and mainSAVE so detectFeatures reads the cloud from sourcePath instead of
	 * its data set arguments.
	 */
	private static boolean singleSourceMode=false;
	private static String sourcePath=null;
	/**
	 * Result path, taken from the target argument in main and fixed in mainSAVE.
	 */
	protected static String DEBUG_target=null;
	/**
	 * Same flow as main, but with fixed source, template, trajectory and debug target paths and
	 * fixed trajectory bounds (right 30 to 45, left 0 to 0) instead of argument values.
	 */
	static public void mainSAVE(String [] args) throws Exception{
		try{
			long millis = System.currentTimeMillis();
		    // Initialize environment
			Arguments arguments;	
            Start.init(arguments = new Arguments(args));
            singleSourceMode=true;
            
            sourcePath = "D:\\DATA\\Northfield\\point_cloud.opc";
			
            String ovf_flatback_path = "D:\\DEV\\42 object detection\\2.0\\northfield\\template_0_empty.ovf";
            ObjectDetector detector = new ObjectDetector();
			Map<String, Object> parameters = new TreeMap<String,Object>();
			parameters.put(ParamsDefinition.TEMPLATE_PATH, ovf_flatback_path);
			Map<String, Object> emptyMap = new TreeMap<String,Object>();
			
			
			
			parameters.put(ParamsDefinition.TRAJECTORY_PATH, "D:\\DEV\\42 object detection\\2.0\\northfield3\\trajectory_2.ovf");
			parameters.put(ParamsDefinition.TRAJECTORY_RIGHT_MAX, 45);
			parameters.put(ParamsDefinition.TRAJECTORY_RIGHT_MIN, 30);
			parameters.put(ParamsDefinition.TRAJECTORY_LEFT_MAX, 0);
			parameters.put(ParamsDefinition.TRAJECTORY_LEFT_MIN, 0);
			DEBUG_target="D:\\DEV\\42 object detection\\2.0\\LER\\result.ovf";
			detector.detectFeatures(METHOD, null, null, null, parameters, emptyMap, null);
			
			
            Message.print(MODULE," _______ Execution time: " + (System.currentTimeMillis()-millis)/1000.+" sec.");

            Start.exit(0);

		}
		catch(Exception e){
            e.printStackTrace();
            // Exit with error
            Start.exit(1);
		}
	
	
	
	}
	
	/**
	 * Reads the point cloud and result paths, plus each detection and trajectory setting, from
	 * arguments under the same keys ParamsDefinition uses, then runs one detection on sourcePath.
	 */
	static public void main(String [] args) throws Exception{
		
		try{
			long millis = System.currentTimeMillis();
		    // Initialize environment
			Arguments arguments;	
            Start.init(arguments = new Arguments(args));
            singleSourceMode=true;
            
			sourcePath = arguments.getValue("source");  // point cloud path
			DEBUG_target=arguments.getValue("target");   // result path
			
			
			ObjectDetector detector = new ObjectDetector();
			Map<String, Object> parameters = new TreeMap<String,Object>();
			Map<String, Object> emptyMap = new TreeMap<String,Object>();
			
			
			parameters.put(ParamsDefinition.TEMPLATE_PATH, arguments.getValue(ParamsDefinition.TEMPLATE_PATH));
			parameters.put(ParamsDefinition.VOXEL_PTS_MIN, arguments.getValue(ParamsDefinition.VOXEL_PTS_MIN));
			parameters.put(ParamsDefinition.OVERLAP_MAX, arguments.getValue(ParamsDefinition.OVERLAP_MAX));
			parameters.put(ParamsDefinition.GROUND_OFFSET_MAX, arguments.getValue(ParamsDefinition.GROUND_OFFSET_MAX));
			parameters.put(ParamsDefinition.DISTANCE_BETWEEN_DETECTIONS_MIN, arguments.getValue(ParamsDefinition.DISTANCE_BETWEEN_DETECTIONS_MIN));
			parameters.put(ParamsDefinition.FINE_TUNE_PROJECTIONS, arguments.getValue(ParamsDefinition.FINE_TUNE_PROJECTIONS));
			parameters.put(ParamsDefinition.TRAJECTORY_PATH, arguments.getValue(ParamsDefinition.TRAJECTORY_PATH));
			parameters.put(ParamsDefinition.TRAJECTORY_SECTION, arguments.getValue(ParamsDefinition.TRAJECTORY_SECTION));
			parameters.put(ParamsDefinition.TRAJECTORY_LEFT_MIN, arguments.getValue(ParamsDefinition.TRAJECTORY_LEFT_MIN));
			parameters.put(ParamsDefinition.TRAJECTORY_LEFT_MAX, arguments.getValue(ParamsDefinition.TRAJECTORY_LEFT_MAX));
			parameters.put(ParamsDefinition.TRAJECTORY_RIGHT_MIN, arguments.getValue(ParamsDefinition.TRAJECTORY_RIGHT_MIN));
			parameters.put(ParamsDefinition.TRAJECTORY_RIGHT_MAX, arguments.getValue(ParamsDefinition.TRAJECTORY_RIGHT_MAX));
			
			
			// Seven arguments select the single-data-set overload; dataSet, start points and start
			// CRS are null, and detectionParameters gets an empty map.
			detector.detectFeatures(METHOD, null, null, null, parameters, emptyMap, null);
			
			
            Message.print(MODULE," _______ Execution time: " + (System.currentTimeMillis()-millis)/1000.+" sec.");

            Start.exit(0);

		}
		catch(Exception e){
            e.printStackTrace();
            // Exit with error
            Start.exit(1);
		}
	
	
	
	}

	/**
	 * Returns no attribute definitions for any srid.
	 */
	public AttributeDefinition[] getAttributeDefinitionList(int srid) {
		return null;
	}
	
}
