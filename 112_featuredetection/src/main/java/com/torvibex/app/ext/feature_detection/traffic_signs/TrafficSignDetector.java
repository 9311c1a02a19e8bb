/*
 * Plugs a traffic-sign detector into the detection framework. Each detection call resets its
 * state, loads the caller's parameters, and then works through the input data sets. For each one
 * it sets the point-cloud and local CRS, optionally clips to the selection, opens the project and
 * hands the work to a Detector built around this instance. In detectFeatures, the signs found are
 * turned into DetectedFeature objects after each data set and gathered into one list, while
 * detectObjects instead asks the Detector for multi-set results at the end. Cancellation is
 * checked once after the loop, and the progress monitor is then finished and the point cloud
 * closed on both paths.
 */
package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TrafficSignDetector extends StandardDetector implements  FeatureDetector {

	protected static String MODULE = "TrafficSignsDetector";
	protected static String FEATURE_TYPE = DetectorManager.FEATURETYPE_TRAFFIC_SIGN;

	/**
	 * Replaced by resetState in the constructor and at the start of every run, so parameters never
	 * carry over between calls.
	 */
	protected Params params = new Params();
	protected Project project;
	private Detector detector;
	/**
	 * Collects converted features across all data sets of one run; resetState recreates it as an
	 * empty list.
	 */
	protected ArrayList<DetectedFeature> detectedFeatures;

	public TrafficSignDetector(){
		resetState();
	}

	/**
	 * Converts the traffic signs found by the detector into detected features
	 * and clears the detector's list afterwards.
	 *
	 */
	private void addDetectedFeatures() {
		List<TrafficSign> trafficSigns = detector.getDetectedTrafficSigns();
		if (trafficSigns == null || trafficSigns.isEmpty())
			return;
		if (detectedFeatures == null)
			detectedFeatures = new ArrayList<DetectedFeature>();

		// convert detected points
		for (TrafficSign ts : trafficSigns) {
			// Each sign is converted with both the detector CRS and the point-cloud CRS chosen by
			// setPointCloudAndLocalCRS for the current data set.
			DetectedFeature detectedFeature = ts.getFeature(DETECTOR_CRS,
					POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_DETECTOR);
			detectedFeatures.add(detectedFeature);
		}

		// Emptying the detector's list stops the next pass of the data-set loop from converting
		// the same signs again.
		detector.clearDetectedTrafficSigns();
	}

	private ArrayList<DetectedFeature> getDetectedFeatures() {
		// Only null if the list was never created; after resetState it is an empty list, so a run
		// without detections returns an empty list rather than null.
		if (detectedFeatures == null)
			return detectedFeatures;

		Message.print(MODULE, "Number of features to return: " + detectedFeatures.size());
		return detectedFeatures;
	}

	/**
	 * Resets the project, the parameters, the detector and the detected
	 * features before a new detection.
	 *
	 */
	private void resetState() {
		project = null;
		params = new Params();
		// A fresh Detector built around this instance replaces the old one, so signs from an
		// earlier call are not reused.
		detector = new Detector(this);
		detectedFeatures = new ArrayList<DetectedFeature>();
	}

	private void openProject(String projectpath) {
		try {
			// Without a path the project stays null, as resetState left it; a failure to open is
			// only logged and detection goes on without a project.
			if(projectpath==null || projectpath.isEmpty()) return;
			project = MobileMapping.openProject(projectpath);
		}catch(Exception e){
			Message.print(MODULE, "Could not open project " + projectpath + ": " + e.getMessage());
		}
	}

	public boolean canDetectFeatures(String featureType, String  detectorMode) {
		// Only the traffic-sign feature type is accepted, and only in the two modes handled by
		// detectFeatures; any other mode, including null, gives false.
		if (Strings.equals(featureType, FEATURE_TYPE) && Strings.equals("automated", detectorMode))
			return true;
		if (Strings.equals(featureType, FEATURE_TYPE) && Strings.equals("semi_automated", detectorMode))
			return true;
		return false;
	}

	/**
	 * general method to detect trafficsigns on a list of data sets.
	 */
	public ArrayList<DetectedFeature> detectFeatures(String featurePartype, String detectorMode,
			ArrayList<I_DataSet> inputData, Object seedPoint, String inputCRS,
			Map<String, Object> detectionParameters, Map<String, Object> response,
			ProgressMonitor progressMonitor) throws Exception {

		if (!canDetectFeatures(featurePartype, detectorMode))
			return null;
		
		// This empty-input check is skipped only when the static standalone flag is set.
		if(!standalone){
			if(inputData==null || inputData.isEmpty()){
				Message.print(MODULE, "No dataset received.");
				return null;
			}
		}


		// Reset must come before loading the parameters, since resetState replaces params with a
		// fresh instance.
		resetState();
		params.setDetectionParameters(detectionParameters);
		setProgressMonitor(progressMonitor);

		// dataset
		for (int i=0;i<inputData.size();i++){
			I_DataSet dataSet = inputData.get(i);
			String dataSetType = dataSet.getDataSetName();
			// configure output spatial attribute reference system
			setPointCloudAndLocalCRS(dataSetType);
	
			// if selection is available, clip data.
			if (Strings.equals(detectorMode, "semi_automated"))
				clipToSelection(params._pointCloudSelection);
	
			// The data set name doubles as the point-cloud path in params and is overwritten by
			// each data set in turn.
			params._pointcloudPath = dataSetType;
	
			openProject(params._projectPath);
			// Automated mode passes true as the last argument, where detectObjects passes false; a
			// mode matching neither string runs no detection for this data set.
			if (Strings.equals(detectorMode, "automated"))
				detector.startDetection(seedPoint, inputCRS, response, true);
			else if (Strings.equals(detectorMode, "semi_automated"))
				detector.startSemiAutomatedDetection(response, seedPoint, inputCRS);
			
			// Converting after every data set keeps the features of all data sets together in one
			// list.
			addDetectedFeatures();
		}

		
		// On cancel the response map is emptied and null is returned, but the monitor is still
		// finished and the point cloud closed as on success.
		if (monitorCancel()){
			response.clear();
			finishTaskMonitorFinal();
			closePointCloud();
			return null;
		}
		ArrayList<DetectedFeature> ds = getDetectedFeatures();
		finishTaskMonitorFinal();
		closePointCloud();
		return ds;
	}

	/**
	 * general method to detect trafficsigns on a single data set.
	 */
	@Override
	public ArrayList<DetectedFeature> detectFeatures(
			String featurePartype,
			I_DataSet inputData,
			Object seedPoint,
			String inputCRS,
			Map<String, Object> detectionParameters,
			Map<String, Object> response,
			ProgressMonitor progressMonitor) throws Exception {

		// This overload has no detector mode: the mode is read from featurePartype, which must be
		// "automated" or "semi_automated", and canDetectFeatures is not consulted.
		if (inputData == null){
			Message.print(MODULE, "No dataset received.");
			return null;
		}

		resetState();
		params.setDetectionParameters(detectionParameters);
		setProgressMonitor(progressMonitor);

		// configure output spatial attribute reference system
		String dataSetType = inputData.getDataSetName();
		setPointCloudAndLocalCRS(dataSetType);

		// if selection is available, clip data.
		if (Strings.equals(featurePartype, "semi_automated"))
			clipToSelection(params._pointCloudSelection);

		params._pointcloudPath = dataSetType;

		openProject(params._projectPath);
		if (Strings.equals(featurePartype, "automated"))
			detector.startDetection(seedPoint, inputCRS, response, true);
		else if (Strings.equals(featurePartype, "semi_automated"))
			detector.startSemiAutomatedDetection(response, seedPoint, inputCRS);
		
		addDetectedFeatures();

		
		if (monitorCancel()){
			response.clear();
			finishTaskMonitorFinal();
			closePointCloud();
			return null;
		}
		ArrayList<DetectedFeature> ds = getDetectedFeatures();
		finishTaskMonitorFinal();
		closePointCloud();
		return ds;

	}

	public boolean displayProgressbar() {
		return true;
	}

	/**
	 * The type argument is ignored; every type gets the TrafficSign attribute list.
	 */
	@Override
	public AttributeDefinition[] getAttributeDefinitionList(int type) {
		return TrafficSign.getAttributeDefinitionList();
	}

	@Override
	public String getFeatureType() {
		return DetectorManager.FEATURETYPE_TRAFFIC_SIGN;
	}

	@Override
	public String getIntermediateResults(ArrayList<DetectedFeature> features,
			ArrayList<SpatialInformationObject> seeds,
			ArrayList<SpatialPoint> points, ArrayList<SpatialLine> geoms,
			ArrayList<SpatialArea> polygons) {
		// Fills the caller's lists from each sign still held by the Detector; the CRS returned is
		// DETECTOR_CRS, the same first CRS handed to getFeature in addDetectedFeatures.
		if (detector != null) {
			List<TrafficSign> detectedTrafficSigns = detector.getDetectedTrafficSigns();
			for (TrafficSign ts : detectedTrafficSigns)
				ts.getIntermediateResults(features, seeds, points, geoms, polygons);
		}
		return DETECTOR_CRS;
	}

	@Override
	public String getName() {
		// Display names come from language settings, falling back to the English text given here.
		return Settings.getLanguage("feature_detection.traffic_sign.name", "Traffic Sign Detector");
	}

	@Override
	public String getFeatureName() {
		return Settings.getLanguage("feature_detection.traffic_sign.feature_name", "Traffic Sign");
	}

	@Override
	public String getFeaturesName() {
		return Settings.getLanguage("feature_detection.traffic_sign.features_name", "Traffic Signs");
	}

	@Override
	public ArrayList<AttachmentObject> getAttachments(File directory) {
		// No attachments are produced; callers get null, not an empty list.
		return null;
	}

	/**
	 * Set only by main0; when true, the list-based detectFeatures skips its empty-input check.
	 */
	private static boolean standalone = false;
	@Override
	public boolean detectObjects(String featurePartype, String detectorMode, ArrayList<I_DataSet> inputData, Map<String, Object> detectionParameters, Map<String, Object> response, ProgressMonitor progressMonitor) throws Exception {
		// Unlike detectFeatures, empty input returns false and is checked whatever the standalone
		// flag says.
		if(inputData==null || inputData.isEmpty()){
			Message.print(MODULE, "No dataset received.");
			return false;
		}
		resetState();
		params.setDetectionParameters(detectionParameters);
		setProgressMonitor(progressMonitor);

		// dataset
		for (int i=0;i<inputData.size();i++){
			// Clipping to the selection here runs in every mode, whereas detectFeatures clips only
			// in semi-automated mode.
			I_DataSet dataSet = inputData.get(i);
			String dataSetType = dataSet.getDataSetName();
			// configure output spatial attribute reference system
			setPointCloudAndLocalCRS(dataSetType);
	
			// if selection is available, clip data.
				clipToSelection(params._pointCloudSelection);
	
			params._pointcloudPath = dataSetType;
	
			openProject(params._projectPath);
			// No seed point or CRS is passed, and signs are left in the Detector instead of being
			// converted per data set.
			if (Strings.equals(detectorMode, "automated"))
				detector.startDetection(null, null, response, false);
			else if (Strings.equals(detectorMode, "semi_automated"))
				detector.startSemiAutomatedDetection(response, null, null);
			
		}

		// True is returned even on cancel, with an emptied response; only missing input yields
		// false.
		if (monitorCancel()){
			response.clear();
			finishTaskMonitorFinal();
			closePointCloud();
			return true;
		}
		// Results for all data sets are produced once, after the loop, which is why
		// addDetectedFeatures is never called in this method.
		detector.createMultisetResults();
		finishTaskMonitorFinal();
		closePointCloud();
		return true;
	}

	/**
	 * Selection files are not supported; false is returned and the arguments are left untouched.
	 */
	@Override
	public boolean createSelectionFile(I_DataSet plotFeatureDataSet,
			File directory, SpatialBox bounds, ViewDefinition viewDef,
			Map<String, Object> selectionFileParams,
			ProgressMonitor progressMonitor) throws Exception {
		return false;
	}

	/**
	 * Ground clearing is not supported by this detector; false is returned.
	 */
	@Override
	public boolean clearGround(File target, File directory,
			ViewDefinition viewDef, Map<String, Object> selectionFileParams,
			ProgressMonitor progressMonitor) throws Exception {
		return false;
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
		// The preference panel gets the measure-function property list from Params, separate from
		// the list given by getDetectionPropertyList.
		return params.getDetectionPropertyListMeasureFunction();
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return params.getDetectionPropertyList();
	}


	/**
	 * Manual automated run with fixed trajectory, reflectivity, thickness and shape parameters,
	 * put into a TreeMap keyed by ParamsDefinition names.
	 */
	public static void main0(String[] args) throws Exception {

		try {

			long t = System.currentTimeMillis();

			Start.init(new Arguments(args));

			// get an instance of the class
			standalone = true; // DEBUG
			FeatureDetector detector = new TrafficSignDetector();
			 Map<String, Object> parameters = new TreeMap<String, Object>();
			 Map<String, Object> results = new TreeMap<String, Object>();
			 parameters.put(ParamsDefinition.TRAJECTORY_LEFT_MAX, 5.0);
			 parameters.put(ParamsDefinition.TRAJECTORY_LEFT_MIN, 0.0);
			 parameters.put(ParamsDefinition.TRAJECTORY_RIGHT_MAX, 9.0);
			 parameters.put(ParamsDefinition.TRAJECTORY_RIGHT_MIN, 0.0);
			 parameters.put(ParamsDefinition.PROXDIST, 0.2);
			 parameters.put(ParamsDefinition.MINREFLECTIVITY, 40000);
			 
			 parameters.put(ParamsDefinition.TEST_COORDINATES, new Coord3dDouble(
			 831442.9244407626, 840041.8709264027,
			 10.386531254276633));
			 parameters.put(ParamsDefinition.TEST_COORDINATES_CRS, 3002326);
			 parameters.put(ParamsDefinition.TRAJECTORY_VERTICAL_DOWN, 1.0);
			 parameters.put(ParamsDefinition.TRAJECTORY_VERTICAL_UP, 3.0);
			 parameters.put(ParamsDefinition.MAXTHICKNESS, 0.15);
			 parameters.put(ParamsDefinition.NEIGHBORHOOD, 1.0);
			 parameters.put(ParamsDefinition.NPTSDEFHIGHREFLECT, 20);
			 parameters.put(ParamsDefinition.NULLREFLECTIVITY, 0);
			 
			 parameters.put(ParamsDefinition.SHAPE_CELL, 0.03);
			 parameters.put(ParamsDefinition.MIN_MATCH, 70.0);
			 parameters.put(ParamsDefinition.SIGNMINZRANGE, 0.3);
			 parameters.put(ParamsDefinition.SIGNMINWIDTH, 0.3);
			 parameters.put(ParamsDefinition.SLICEZSIZE, 0.1);
			 parameters.put(ParamsDefinition.TOLERANCEANGLE, 20.0);
			 parameters.put(ParamsDefinition.ADAPTIVEREFLECTIVITY, false);

			 detector.detectFeatures("automated", null, null, null, parameters, results, null);

		 // Prints every key the detector wrote into the response map.
		 for (String key : results.keySet())
			 System.out.println(" ** response  " + key + " > " + results.get(key));


		 Message.print(MODULE, " Execution time: " + ((System.currentTimeMillis() - t) /
		 1000.0) + " sec.");
		 
		 Start.exit(0);
		 
		} catch (Exception e) {
		 e.printStackTrace();
		}
		
	}

	
	/**
	 * Manual semi-automated run: it opens a point cloud through an Orbit client and passes one
	 * coordinate with its CRS code as the seed. The returned features are written to a file in the
	 * CRS of the first feature.
	 */
	public static void main(String[] args) throws Exception {

		try {

			long t = System.currentTimeMillis();

			Start.init(new Arguments(args));

			// get an instance of the class
			FeatureDetector detector = new TrafficSignDetector();
			 Map<String, Object> parameters = new TreeMap<String, Object>();
			 Map<String, Object> results = new TreeMap<String, Object>();

			 String pointCloudPath = "D:\\DATA\\Slovenska\\Run1\\pointcloud\\point_cloud.opc";

			 I_OrbitClient client = OrbitClientFactory.create();
			 client.open();
			 
			 I_DataSet dataSet = client.openDataSet(pointCloudPath);

			 parameters.put(ParamsDefinition.MINREFLECTIVITY, 55000);
			 Coord3dDouble localCoord0 = new Coord3dDouble(247674.9690683251, 5405678.075110994, 364.79525101184845);
			 Coord3dDouble localCoord = new Coord3dDouble(247658.14412194892, 5405647.287867417, 366.8050140636042);
			 Coord3dDouble localCoord1 = new Coord3dDouble(247669.83524754518, 5405641.1130257975, 366.3808041252196);
			 String crs = "25834";

			 parameters.put(ParamsDefinition.GET_SELECTION, Boolean.TRUE); // semi-automated options

			 // store results in the target directory
			 parameters.put(ParamsDefinition.TARGET_DIRPATH, "D:\\DEV\\3 traffic signs\\5.2\\slovenska\\result1");
			 
			 // The mode is given as featurePartype because this single-data-set overload reads the
			 // mode from that argument.
			 ArrayList<DetectedFeature> ds = detector.detectFeatures("semi_automated", dataSet, localCoord, crs, parameters, results, null);
			 
			 FileUtils.printFeatures(ds, "D:\\DEV\\3 traffic signs\\5.2\\slovenska\\result1\\result.ovf", ds.get(0).getObjectCRS(), null);

		 for (String key : results.keySet())
			 System.out.println(" ** response  " + key + " > " + results.get(key));

		 Message.print(MODULE, " Execution time: " + ((System.currentTimeMillis() - t) /1000.0) + " sec.");
		 
		 Start.exit(0);
		} catch (Exception e) {
		 e.printStackTrace();
		}
	}
}
