/*
 * Runs semi-automated light cone detection on point cloud datasets, both for the detection
 * framework and from the command line. Each detectFeatures overload resets the per-run state and
 * loads Params from the caller's map. It then turns the start point into an array and, for each
 * dataset, opens the point cloud, clips it to the selection, moves the start points into the
 * detector CRS and runs a new Detector. The point cloud is closed on failure, on cancel and on
 * normal completion. The static main methods turn on standalone mode, register the detector
 * extension and run one detection on a point cloud file.
 */
package com.torvibex.app.ext.feature_detection.light_cones;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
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
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.orbit.PointCloudDataSet;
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

public class LightConeDetector extends StandardDetector implements FeatureDetector {

	/**
	 * Tag passed to Message.print for every log line of this class.
	 */
	protected static String MODULE = "LigthConeDetector";
	
	/**
	 * Replaced by resetState at the start of each detection, so parameters from an earlier run
	 * never carry over.
	 */
	protected Params params = new Params();
	
	/** Used as response. */
	protected Map<String, Object> responseParameters;

	/** List of detected features to return. */
	private ArrayList<DetectedFeature> detectedFeatures;

	/**
	 * Only the light cone type combined with the exact method string "semi_automated" is accepted.
	 * A null featureType throws NullPointerException, because equals is called on it.
	 */
	public boolean canDetectFeatures(String featureType, String detectionMethod) {
		if (featureType.equals(DetectorManager.FEATURETYPE_LIGHT_CONE)
				 && detectionMethod.equals("semi_automated")) {
			return true;
		}
		return false;
	}

	public ArrayList<DetectedFeature> detectFeatures(String featureType,
			String detectionMethod, ArrayList<I_DataSet> dataSets,
			Object startPoint, String sourceCRS,
			Map<String, Object> detectionParameters,
			Map<String, Object> responseParameters, ProgressMonitor monitor)
			throws Exception {
		
		// In standalone mode this check is skipped, so a run can go ahead without the framework
		// supplying datasets.
		if (!standaloneRun && (dataSets == null
				|| dataSets.size() == 0)) {
			Message.print(MODULE, "No dataset found.");
			return null;
		}
		
		// Checked before resetState, so a rejected call leaves the previous run's features and
		// parameters in place.
		if (!(canDetectFeatures(featureType, detectionMethod))) {
			Message.print(MODULE, "Incorrect feature or detection method.");
			return null;
		}
		
		// Must run before setDetectionParameters: resetState swaps in a fresh Params, so
		// parameters set earlier would be lost.
		resetState();				
		
		setProgressMonitor(monitor);
		
		params.setDetectionParameters(detectionParameters);
		this.responseParameters = responseParameters;
		
		// The starting point may be given as an array or as a single coordinate.
		Coord3dDouble[] cds = null;
		try {
			// If startPoint is a Coord3dDouble[], this cast succeeds and the next one throws a
			// swallowed ClassCastException, so the array is kept. If it is a single Coord3dDouble,
			// this cast fails and the next one wraps it in a one-element array. Any other type
			// leaves cds null.
			cds = (Coord3dDouble[])startPoint;
		} catch (Exception e) {
		}
		try {
			Coord3dDouble cd = (Coord3dDouble)startPoint;
			cds = new Coord3dDouble[]{cd};
		} catch (Exception eNoCoo) {
		}
		// Reached only when startPoint is neither a coordinate nor a coordinate array.
		if (cds == null) {
			Message.print(MODULE, "No starting point found.");
			return null;
		}
		
		try {
		// resetState ran once before this loop, so features from every dataset build up in one
		// list and their IDs keep counting across datasets. Each dataset gets its own open, clip,
		// transform and Detector.
		for (int i = 0 ; i < dataSets.size() ; i++) {
			
			// Send parameters to point cloud manager and start point cloud.
			setPointCloudAndLocalCRS(dataSets.get(i).getDataSetName());
			// Clip point cloud.
			clipToSelection(params._pointCloudSelection);
			// Transform coordinates.
			Coord3dDouble[] cds1 = Utils.transformCRS(cds, sourceCRS,
					DETECTOR_CRS);
			
			// Detection.
			Detector detector;
			// The Detector gets this instance, so it works on the point cloud, Params and CRS
			// settings prepared just above.
			detector = new Detector(this);
			detector.startDetection(cds1);
		}
		} catch (Exception e) {
			// Closes the point cloud before rethrowing, so the caller gets the original exception
			// and the cloud is not left open.
			closePointCloud();
			throw e;
		}
		
		// On cancel this returns null, not the partial list. The final monitor step is then
		// skipped.
		if (monitorCancel()) {
			closePointCloud();
			return null;
		}
		
		ArrayList<DetectedFeature> fs = getFeatures();		
		
		// Runs only on normal completion, after the features have been collected.
		finishTaskMonitorFinal();		
		closePointCloud();
		return fs;
	}

	/**
	 * Single-dataset variant used by the main methods. It does not call canDetectFeatures, so its
	 * featureType argument is never compared with the light cone type.
	 */
	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType,
			I_DataSet dataSet, Object startPoint, String crs,
			Map<String, Object> detectionParameters,
			Map<String, Object> responseParameters, ProgressMonitor monitor)
			throws Exception {
		
		if (dataSet == null) {
			Message.print(MODULE, "No dataset found.");
			return null;
		}
				
		resetState();
				
		setProgressMonitor(monitor);
		
		params.setDetectionParameters(detectionParameters);
		this.responseParameters = responseParameters;
		
		// The starting point may be given as an array or as a single coordinate.
		Coord3dDouble[] cds = null;
		try {
			cds = (Coord3dDouble[])startPoint;
		} catch (Exception e) {
		}
		try {
			Coord3dDouble cd = (Coord3dDouble)startPoint;
			cds = new Coord3dDouble[]{cd};
		} catch (Exception eNoCoo) {
		}
		if (cds == null) {
			Message.print(MODULE, "No starting point found.");
			return null;
		}
		
		// Called before the try, so only failures in clipping, transforming or detection reach the
		// close-and-rethrow handler below.
		setPointCloudAndLocalCRS(dataSet.getDataSetName());
		try {
			// Clip point cloud.
			clipToSelection(params._pointCloudSelection);
			// Transform coordinate.
			Coord3dDouble[] cds1 = Utils.transformCRS(cds, crs, DETECTOR_CRS);
			// Detection.
			Detector detector;
			detector = new Detector(this);
			detector.startDetection(cds1);
		} catch (Exception e) {
			closePointCloud();
			throw e;
		}

		// Same cancel handling as the multi-dataset overload: the point cloud is closed and null
		// is returned, not the partial list.
		if (monitorCancel()) {
			closePointCloud();
			return null;
		}
		
		ArrayList<DetectedFeature> fs = getFeatures();
		
		finishTaskMonitorFinal();		
		closePointCloud();
		return fs;
		
	}
	
	/**
	 * Add a response parameter to be sent to the Detection module.
	 * 
	 * @param name Parameter name.
	 * @param value Parameter value.
	 */
	protected void addResponseParameter(String name, Object value) {
		// Silently does nothing when no response map was supplied. Between resetState and the
		// assignment in detectFeatures the field is always null.
		if (responseParameters == null) {
			return;
		}
		responseParameters.put(name, value);
	}
	
	/**
	 * Add a new feature to the list of the features to return.
	 * 
	 * @param feature LightCone to add.
	 */
	protected void addDetectedFeature(LightCone feature) {
		if (detectedFeatures == null) {
			detectedFeatures = new ArrayList<DetectedFeature>();
		}
		
		// IDs are 1-based positions in the list: with two features already stored, the next one
		// gets ID 3. They restart at 1 on each detection call because resetState clears the list.
		int ID = detectedFeatures.size() + 1;
		feature.setFeatureID(ID);
		// Converts the cone from the detector CRS to the point cloud CRS as it is stored, so the
		// list holds DetectedFeature objects, not LightCone objects.
		detectedFeatures.add(feature.getFeature(DETECTOR_CRS, POINTCLOUD_CRS,
				DetectionFeature.MODEL_TYPE_DETECTOR));
	}

	/**
	 * Get all the features found by the detector.
	 */
	public ArrayList<DetectedFeature> getFeatures() {
		// The list is null only before the first resetState. An empty list is returned then, so
		// callers never get null from here.
		if (detectedFeatures == null) {
			return new ArrayList<DetectedFeature>();
		}
		Message.print(MODULE,
				"Number of features to return: " + detectedFeatures.size());
		return detectedFeatures;
	}
	
	/**
	 * Resets all internal parameters.
	 */
	private void resetState() {
		// Drops any responseParameters map kept from a previous run until detectFeatures stores
		// the new one.
		params = new Params();
		detectedFeatures = new ArrayList<DetectedFeature>();
		responseParameters = null;
	}
	
	public boolean displayProgressbar() {
		return true;
	}
	
	@Override
	public boolean detectObjects(String detectionType, String detectMethod,
			ArrayList<I_DataSet> dataSets, Map<String, Object> preferences,
			Map<String, Object> variables, ProgressMonitor progress) throws Exception {
		// Object detection, ground clearing, selection files, attachments and intermediate results
		// are not provided by this detector; these methods return false or null.
		return false;
	}
	
	public ArrayList<AttachmentObject> getAttachments(File file) {
		return null;
	}
	
	@Override
	public boolean clearGround(File inputFile, File outputFile,
			ViewDefinition parameters, Map<String, Object> detectionParameters,
			ProgressMonitor monitor) throws Exception {
		return false;
	}
	
	/** 
	 * @see com.torvibex.detection.FeatureDetector#createSelectionFile(com.torvibex.orbit.system.client.I_DataSet, java.io.File, com.torvibex.orbit.core.object.spatial.SpatialBox, com.torvibex.orbit.core.render.ViewDefinition, java.util.Map, com.torvibex.tool.progress.ProgressMonitor)
	 */
	public boolean createSelectionFile(I_DataSet dataSet, File file,
			SpatialBox selection, ViewDefinition parameters,
			Map<String, Object> detectionParameters, ProgressMonitor monitor)
			throws Exception {
		
		return false;
	}
	
	/**
	 * The argument is ignored; the list always comes from LightCone.
	 */
	public AttributeDefinition[] getAttributeDefinitionList(int zope) {
		return LightCone.getAttributeDefinitionList();
	}
	/**
	 * Get the name of the features detected by this detector.
	 */
	public String getFeatureName() {
		// Looks up the localised text by key and falls back to the English default when the key is
		// not found.
		return Settings.getLanguage("feature_detection.light_cone.feature_name", "Light Cone");
	}
	
	/**
	 * Get the full name of the features detected by this detector.
	 */
	public String getFeaturesName() {
		return Settings.getLanguage("feature_detection.light_cone.features_name", "Light Cones");
	}
	
	/** 
	 * @see com.torvibex.detection.FeatureDetector#getFeatureType()
	 */
	public String getFeatureType() {
		return DetectorManager.FEATURETYPE_LIGHT_CONE;
	}

	public String getIntermediateResults(
			ArrayList<DetectedFeature> detectedFeatures,
			ArrayList<SpatialInformationObject> informationObjects,
			ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines,
			ArrayList<SpatialArea> areas) {
		return null;
	}
	
	/** Get the name of the feature detector. */
	public String getName() {
		return Settings.getLanguage("feature_detection.light_cone.name", "Light Cone Detector");
	}
	
	/**
	 * Command-line variant that reads the source and user coordinate paths from the arguments and
	 * derives the result path from the selection path. It prints only the number of results and
	 * writes no file.
	 */
	public static void main0(String[] args) throws Exception {
		standaloneRun = true;
		try {
			Arguments arguments;
			Start.init(arguments = new Arguments(args));
			long tstart, tstop;

			tstart = System.currentTimeMillis();

			pointCloudPath = arguments.getValue("source");
			String testResult = arguments.getValue("usercoordinate");

			Utils.print(true, " point cloud = " + pointCloudPath);
			
			DetectorExtension detectorExtension = new DetectorExtension();
			detectorExtension.register();
			
			FeatureDetector detector = new LightConeDetector();
			// The map is built from the command-line arguments, and detectFeatures then passes it
			// to Params.
			TreeMap parameters = Params.getParameters(arguments);
			TreeMap responseParameters = new TreeMap();

			// The result file sits next to the selection file.
			String selectionPath = parameters.get(ParamsDefinition.TARGET_SELECTION_PATH).toString();
			// Swaps the selection file's extension for .ovf, for example "out/sel.shp" becomes
			// "out/sel.ovf". A path with no dot makes lastIndexOf return -1, substring throws, and
			// the catch block exits with status 1.
			resultPath = selectionPath.substring(0, selectionPath.lastIndexOf("."))
					+ ".ovf";
			
			Coord3dDouble[] testCoordinates = FileUtils.getCoordinates3DFromFile(testResult);
			// The CRS is taken from the coordinate file itself and passed as the source CRS for
			// transforming the start points.
			String testCRS = DataSetCRS.getResourceCRS(testResult);
			
			if (testCoordinates == null) {
				Utils.print(true, " test coordinates == null");
			} else {
				Utils.print(true, " test coordinates != null");
			}
			Utils.print(true, " test coordinates crs = " + testCRS);
			
			I_OrbitClient client = OrbitClientFactory.create();
			client.open();
			// The dataset is registered with the local dataset server of a newly opened client.
			// The single-dataset overload is called with null as the monitor.
			int nResults = detector.detectFeatures("semi_automated", client.addDataSet(client.getLocalDataSetServer(), new PointCloudDataSet(pointCloudPath)),
					testCoordinates, testCRS, parameters,
					responseParameters, null).size();

			Utils.print(true, " results size = " + nResults);
			
			tstop = System.currentTimeMillis();
			// Elapsed time in seconds, for example 2500 ms prints 2.5.
			System.out.println(" *** Execution time: " + (tstop - tstart) / 1000.0);
			Start.exit(0);
			
			detectorExtension.unregister();
			
		} catch (Exception e) {
			e.printStackTrace();
			Start.exit(1);
		}
	}
	
	/**
	 * Variant with fixed file paths: it turns colorization on and sets the lamp field of view to
	 * 70 on top of the parsed arguments.
	 */
	public static void main1(String[] args) throws Exception {
		standaloneRun = true;
		try {
			Arguments arguments;
			Start.init(arguments = new Arguments(args));
			long tstart, tstop;

			tstart = System.currentTimeMillis();

			pointCloudPath = "D:\\DATA\\Optech\\Sample 1\\point_cloud.opc";
			String testResult = "D:\\DEV\\35 light cones\\test1.ovf";

			Utils.print(true, " point cloud = " + pointCloudPath);
			
			DetectorExtension detectorExtension = new DetectorExtension();
			detectorExtension.register();
			
			LightConeDetector detector = new LightConeDetector();
			TreeMap parameters = Params.getParameters(arguments);
			TreeMap responseParameters = new TreeMap();

			resultPath = "D:\\DEV\\35 light cones\\test_result1.ovf";
			parameters.put(ParamsDefinition.GET_COLORIZATION, true);
			parameters.put(ParamsDefinition.TARGET_COLORIZATION_PATH,
					"D:\\DEV\\35 light cones\\test1_result.opa");
			parameters.put(ParamsDefinition.LAMP_FOV, 70);
			
			Coord3dDouble[] testCoordinates = FileUtils.getCoordinates3DFromFile(testResult);
			String testCRS = DataSetCRS.getResourceCRS(testResult);
			
			if (testCoordinates == null) {
				Utils.print(true, " test coordinates == null");
			} else {
				Utils.print(true, " test coordinates != null");
			}
			Utils.print(true, " test coordinates crs = " + testCRS);
			
			I_OrbitClient client = OrbitClientFactory.create();
			client.open();
			int nResults = detector.detectFeatures("semi_automated", client.addDataSet(client.getLocalDataSetServer(), new PointCloudDataSet(pointCloudPath)),
					testCoordinates, testCRS, parameters,
					responseParameters, null).size();

			Utils.print(true, " results size = " + nResults);
			
			tstop = System.currentTimeMillis();
			System.out.println(" *** Execution time: " + (tstop - tstart) / 1000.0);
			Start.exit(0);
			
			detectorExtension.unregister();
			
		} catch (Exception e) {
			e.printStackTrace();
			Start.exit(1);
		}
	}
	
	/**
	 * Main entry point: reads the source, user coordinate, target and colorization paths from the
	 * arguments, turns colorization on, runs detection and writes the features to the target file.
	 */
	public static void main(String[] args) throws Exception {
		standaloneRun = true;
		try {
			Arguments arguments;
			Start.init(arguments = new Arguments(args));
			long tstart, tstop;

			tstart = System.currentTimeMillis();
			
			DetectorExtension detectorExtension = new DetectorExtension();
			detectorExtension.register();
			
			FeatureDetector detector = new LightConeDetector();
			TreeMap parameters = Params.getParameters(arguments);
			TreeMap responseParameters = new TreeMap();

			pointCloudPath = arguments.getValue("source");
			String testResult = arguments.getValue("usercoordinate");
			resultPath = arguments.getValue("target");
			String resultColorization = arguments.getValue("colorization");
						
			Coord3dDouble[] testCoordinates = FileUtils.getCoordinates3DFromFile(testResult);
			String testCRS = DataSetCRS.getResourceCRS(testResult);
			
			if (testCoordinates == null) {
				Utils.print(true, " test coordinates == null");
			} else {
				Utils.print(true, " test coordinates != null");
			}
			Utils.print(true, " test coordinates crs = " + testCRS);
			
			// Set after Params.getParameters, so these values replace whatever the arguments gave
			// for colorization.
			parameters.put(ParamsDefinition.GET_COLORIZATION, true);
			parameters.put(ParamsDefinition.TARGET_COLORIZATION_PATH, resultColorization);
			
			I_OrbitClient client = OrbitClientFactory.create();
			client.open();
			ArrayList<DetectedFeature> features = detector.detectFeatures("semi_automated", client.addDataSet(client.getLocalDataSetServer(), new PointCloudDataSet(pointCloudPath)),
					testCoordinates, testCRS, parameters,
					responseParameters, null);
			// Throws NullPointerException if detectFeatures returned null, for example when no
			// start point could be read. The catch block then exits with status 1.
			int nResults = features.size();
			// Writing is skipped when no target argument was given. Features are written in the
			// CRS of the point cloud file.
			if (resultPath != null) FileUtils.printFeatures(features, LightCone.getModel(DetectionFeature.MODEL_TYPE_DETECTOR), resultPath, DataSetCRS.getResourceCRS(pointCloudPath), null);

			Utils.print(true, " results size = " + nResults);
			
			tstop = System.currentTimeMillis();
			System.out.println(" *** Execution time: " + (tstop - tstart) / 1000.0);
			Start.exit(0);
			
			detectorExtension.unregister();
			
		} catch (Exception e) {
			e.printStackTrace();
			Start.exit(1);
		}
	}
	
	/**
	 * Static, so it is shared by every instance. Only the main methods set it to true, and from
	 * then on the dataset check in the multi-dataset overload is skipped.
	 */
	private static boolean standaloneRun = false;
	/** Point cloud to explore. */
	private static String pointCloudPath;
	/** Save tests results into a file with this path. */
	static String resultPath;
	
	/**
	 * Logs the number of coordinates, then passes them to Utils.print together with this detector.
	 */
	protected void print(List<Coord3dDouble> coordinates) {
		Utils.print(true, "[print] print " + coordinates.size());
		Utils.print(coordinates, this);
	}
	
	/**
	 * Reads from the current Params, which is replaced at each detection, so the result reflects
	 * the most recent run's settings object.
	 */
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return params.getDetectionPropertyList();
	}

	/**
	 * Served by the measure-function list of Params, not by the ordinary detection property list.
	 */
	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
		return params.getDetectionPropertyListMeasureFunction();
	}
	
	
}
