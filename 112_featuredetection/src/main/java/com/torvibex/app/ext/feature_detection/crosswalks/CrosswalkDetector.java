/*
 * Detects crosswalks semi-automatically within the feature-detection framework, starting from
 * user-picked points in a point cloud. detectFeatures checks its input, calls reset, loads the GUI
 * parameters and turns selectedPoint into a coordinate array. For each dataset it then sets the
 * point cloud and CRS, clips to the selection, transforms the user points into DETECTOR_CRS and
 * runs a Detector. Crosswalks kept in detectedCrosswalks are then turned into DetectedFeature
 * objects in detectedFeatures, and reset must run before each detection so that no earlier results
 * are mixed in. main runs the same path from the command line and writes the results to a file.
 */
package com.torvibex.app.ext.feature_detection.crosswalks;

import com.torvibex.orbitx.pointcloud.orbit.PointCloudDataSet;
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
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CrosswalkDetector extends StandardDetector implements FeatureDetector {
	protected static String MODULE = "CrosswalkDetector";
	protected Params params = new Params();
	protected List<Crosswalk> detectedCrosswalks;
	
	/**
	 * Crosswalks without a spatial area are dropped. IDs count from 1 in the order features are
	 * accepted, and they start again at 1 after each collectDetectedFeatures, because that method
	 * replaces the list.
	 */
	protected void addDetectedFeature(Crosswalk feature) {
		SpatialArea sArea = feature.getSpatialArea();
		if(sArea == null) {
			return;
		}
		feature.setFeatureID(detectedCrosswalks.size() + 1);
		this.detectedCrosswalks.add(feature);
	}
	
	// inits all with default values
	private void reset() {
		// detectedFeatures goes back to null instead of an empty list; takeDetectedFeatures relies
		// on that null to return an empty list when nothing was found.
		detectedFeatures = null;
		detectedCrosswalks = new ArrayList<Crosswalk>();
		params.reset();
	}
	
	protected ArrayList<DetectedFeature> detectedFeatures;
	
	/**
	 * Converts the pending crosswalks and appends them, so detectedFeatures accumulates across
	 * every dataset processed in one run. When nothing is pending it returns early, leaving
	 * detectedFeatures as it was, possibly null.
	 */
	private void collectDetectedFeatures() {
		if(detectedCrosswalks == null || detectedCrosswalks.isEmpty()) {
			return;
		}
		if(detectedFeatures == null) {
			detectedFeatures = new ArrayList<DetectedFeature>();
		}
		ArrayList<DetectedFeature> features = new ArrayList<DetectedFeature>();
		String modelType = DetectionFeature.MODEL_TYPE_DETECTOR;
				
		for(Crosswalk f : detectedCrosswalks) {
			// With _returnStripes each crosswalk expands into the array returned by getFeatures;
			// otherwise it yields one feature from getFeature.
			if(params._returnStripes) {
				features.addAll(Arrays.asList(f.getFeatures(DETECTOR_CRS, POINTCLOUD_CRS, modelType)));
			} else {
				features.add(f.getFeature(DETECTOR_CRS, POINTCLOUD_CRS, modelType));
			}
		}
		detectedFeatures.addAll(features);
		// reset
		detectedCrosswalks = new ArrayList<Crosswalk>();
	}

	/**
	 * Returns the field's own list rather than a new one, or a fresh empty list when nothing was
	 * collected.
	 */
	private ArrayList<DetectedFeature> takeDetectedFeatures() {
		if(this.detectedFeatures == null) {
			return new ArrayList<DetectedFeature>();
		}
		Message.print(MODULE, "Number of features to return: " + this.detectedFeatures.size());
			
		return detectedFeatures;
	}
	
	public boolean canDetectFeatures(String featureType, String detectionMethod) {
		// Only the crosswalk feature type paired with the method "semi_automated" is accepted.
		if(featureType.equals(DetectorManager.FEATURETYPE_CROSSWALK) && detectionMethod.equals("semi_automated")) {
			return true;
		}
		return false;
	}
	
	public ArrayList<DetectedFeature> detectFeatures(String featureType,
			String detectionMethod, ArrayList<I_DataSet> entities,
			Object selectedPoint, String selectedPointCRS,
			Map<String, Object> guiParameters,
			Map<String, Object> elevationPonits,
			com.torvibex.tool.progress.ProgressMonitor progressMonitor) throws Exception {
		if(entities == null || entities.size() == 0) {
			Message.print(MODULE, "No dataset found.");
			return null;
		}
		if(!canDetectFeatures(featureType, detectionMethod)) {
			Message.print(MODULE, "Incorrect feature or detection method.");
			return null;
		}
		reset();
		
		super.setProgressMonitor(progressMonitor);
		params.setDetectionParameters(guiParameters);
		
		Coord3dDouble[] userPoints = null;
		// A ClassCastException from either cast is swallowed. If selectedPoint is an array, the
		// second cast fails and the array stays. If it is a single Coord3dDouble, the first cast
		// fails and the point is wrapped in a one-element array. A null selectedPoint passes both
		// casts but leaves userPoints null, so the method returns null.
		try {
			userPoints = (Coord3dDouble[]) selectedPoint;
		} catch (Exception e1) {}
		try {
			Coord3dDouble point = (Coord3dDouble) selectedPoint;
			if(point != null) {
				userPoints = new Coord3dDouble[] { point };
			}
		} catch (Exception e2) {}
		if(userPoints == null) {
			Message.print(MODULE, "No starting point found.");
			return null;
		}
		
		// Each dataset's DETECTOR_CRS is read after setPointCloudAndLocalCRS and clipToSelection
		// for that dataset, so the user points are transformed again inside the loop.
		for(int i = 0; i < entities.size(); i++) {
			I_DataSet source = entities.get(i);
			this.setPointCloudAndLocalCRS(source.getDataSetName());
			
			this.clipToSelection(params._pointCloudSelection);
			
			// Transform
			Coord3dDouble[] userPointsTrans = new Coord3dDouble[userPoints.length];
			for(int j = 0; j < userPoints.length; j++) {
				userPointsTrans[j] = CRSTransform.transformCoordinate(userPoints[j], selectedPointCRS, DETECTOR_CRS);
			}
			
			Detector ad = new Detector(this);
			ad.startDetection(userPointsTrans, elevationPonits);

			// Collecting after each dataset moves its crosswalks into detectedFeatures and empties
			// detectedCrosswalks before the next dataset runs.
			collectDetectedFeatures();
		}
		// Cancellation is checked only once, after all datasets have run. When it reports true,
		// the collected features are discarded and null is returned.
		if(monitorCancel()) {
			return null;
		}
		
		ArrayList<DetectedFeature> features = takeDetectedFeatures();
		finishTaskMonitorFinal();
		
		return features;
	}
	
	/**
	 * Single-dataset form of the same flow: it runs one detection and one collect, with the same
	 * handling of selectedPoint, null input and cancellation.
	 */
	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType,
			I_DataSet entity, Object selectedPoint, String selectedPointCRS,
			Map<String, Object> guiParameters,
			Map<String, Object> elevationPonits,
			com.torvibex.tool.progress.ProgressMonitor progressMonitor) throws Exception {
		if(entity == null) {
			Message.print(MODULE, "No dataset found.");
			return null;
		}
		reset();
		
		super.setProgressMonitor(progressMonitor);
		params.setDetectionParameters(guiParameters);
		
		Coord3dDouble[] userPoints = null;
		try {
			userPoints = (Coord3dDouble[]) selectedPoint;
		} catch (Exception e1) {}
		try {
			Coord3dDouble point = (Coord3dDouble) selectedPoint;
			if(point != null) {
				userPoints = new Coord3dDouble[] { point };
			}
		} catch (Exception e2) {}
		if(userPoints == null) {
			Message.print(MODULE, "No starting point found.");
			return null;
		}
		
		I_DataSet source = entity;
		this.setPointCloudAndLocalCRS(source.getDataSetName());
		
		this.clipToSelection(params._pointCloudSelection);
		
		// Transform
		Coord3dDouble[] userPointsTrans = new Coord3dDouble[userPoints.length];
		for(int j = 0; j < userPoints.length; j++) {
			userPointsTrans[j] = CRSTransform.transformCoordinate(userPoints[j], selectedPointCRS, DETECTOR_CRS);
		}
		
		Detector ad = new Detector(this);
		ad.startDetection(userPointsTrans, elevationPonits);

		collectDetectedFeatures();
		if(monitorCancel()) {
			return null;
		}
		
		ArrayList<DetectedFeature> features = takeDetectedFeatures();
		finishTaskMonitorFinal();
		
		return features;
	}
	
	public AttributeDefinition[] getAttributeDefinitionList(int dataType) {
		return Crosswalk.getAttributeDefinitionList();
	}
	
	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
		return params.getDetectionPropertyListMeasureFunction();
	}

	public String getFeatureType() {
		return DetectorManager.FEATURETYPE_CROSSWALK;
	}
	
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return params.getDetectionPropertyList();
	}

	public String getIntermediateResults(
			ArrayList<DetectedFeature> detectedFeatures,
			ArrayList<SpatialInformationObject> spatialInformationObjects,
			ArrayList<SpatialPoint> spatialPoints,
			ArrayList<SpatialLine> spatialLines,
			ArrayList<SpatialArea> spatialAreas) {
		
		// Only crosswalks not yet collected contribute here, since collectDetectedFeatures
		// replaces detectedCrosswalks with an empty list. The returned string is DETECTOR_CRS.
		if(detectedCrosswalks != null) {
			for(Crosswalk f : detectedCrosswalks) {
				f.getIntermediateResults(detectedFeatures, spatialInformationObjects, spatialPoints, spatialLines, spatialAreas);
			}
		}
		
		return DETECTOR_CRS;
	}

	/**
	 * Object detection is not supported by this detector and always reports false.
	 */
	@Override
	public boolean detectObjects(String objectType, String detectionMethod,
			ArrayList<I_DataSet> entities, Map<String, Object> areaOfInterest,
			Map<String, Object> guiParameters,
			com.torvibex.tool.progress.ProgressMonitor progressMonitor) throws Exception {
		return false;
	}

	/**
	 * Selection-file creation is not supported and always returns false.
	 */
	public boolean createSelectionFile(I_DataSet source,
			File detectionAreaFile, SpatialBox detectionAreaBox,
			ViewDefinition referenceViewDefinition,
			Map<String, Object> guiParameters,
			com.torvibex.tool.progress.ProgressMonitor progressMonitor) throws Exception {
		return false;
	}

	/**
	 * Ground clearing is not supported and always returns false.
	 */
	@Override
	public boolean clearGround(File selectionFile, File clearedFile,
			ViewDefinition referenceViewDefinition,
			Map<String, Object> guiParameters,
			com.torvibex.tool.progress.ProgressMonitor progressMonitor) throws Exception {
		return false;
	}
	
	public boolean displayProgressbar() {
		return true;
	}
	
	public String getName() {
		return Settings.getLanguage("feature_detection.crosswalk.name", "Crosswalk Detector");
	}
	
	public String getFeatureName() {
		return Settings.getLanguage("feature_detection.crosswalk.feature_name", "Crosswalk");
	}
	
	public String getFeaturesName() {
		return Settings.getLanguage("feature_detection.crosswalk.features_name", "Crosswalks");
	}
	
	public ArrayList<AttachmentObject> getAttachments(File entityCacheFolder) {
		return null;
	}
	
	/**
	 * Besides printing, this sets the static debugPrintFinal to false, which makes main skip
	 * writing the final feature file.
	 */
	protected void print(List<Coord3dDouble> points) {
		Utils.print(true, "[print] print " + points.size());
		Utils.printCoords(points, this);
		CrosswalkDetector.debugPrintFinal = false;
	}
	
	static String outputPath;
	static boolean debugPrintFinal = true;
	
	/**
	 * Reads the arguments "usercoordinates", "target" and "source", registers the detector
	 * extension and reads the user coordinates and their CRS from the input file. It then opens a
	 * client, adds the point cloud as a dataset and runs single-dataset detection with null
	 * elevation points and no progress monitor. Any exception is printed and the program exits
	 * with status 1.
	 */
	public static void main(String[] args) throws Exception {
		try {
			Arguments arguments = new Arguments(args);

			Start.init(arguments);

			String inputPath = arguments.getValue("usercoordinates");
			outputPath = arguments.getValue("target");

			String pointcloudPath = arguments.getValue("source");
			
			Utils.print(true, " point cloud = " + pointcloudPath);
			Utils.print(true, " target = " + outputPath);

			DetectorExtension extension = new DetectorExtension();
			extension.register();
			
			FeatureDetector cd = new CrosswalkDetector();
			Map<String,Object> guiParameters = Params.getParameters(arguments);
			
			
			Coord3dDouble[] userPointCoordinates = FileUtils.getCoordinates3DFromFile(inputPath);
			String userPointCRS = DataSetCRS.getResourceCRS(inputPath);
			
			if(userPointCoordinates == null) {
				Utils.print(true, " test coordinates == null");
			} else {
				Utils.print(true, " test coordinates == " + userPointCoordinates.length);
			}
			Utils.print(true, " test coordinates crs = " + userPointCRS);
			
			I_OrbitClient client = OrbitClientFactory.create();
			client.open();
			ArrayList<DetectedFeature> features = cd.detectFeatures("semi_automated", client.addDataSet(client.getLocalDataSetServer(), new PointCloudDataSet(pointcloudPath)), userPointCoordinates, userPointCRS, guiParameters, null, null);
			
			if(features == null) {
				Utils.print(true, " results == null");
			} else {
				Utils.print(true, " results != null");
			}
			
			if(!debugPrintFinal ) {
				Utils.print(true, " debug print final == false");
			} else {
				Utils.print(true, " debug print final == true");
			}
			// The features are written to outputPath in the detector's POINTCLOUD_CRS only while
			// debugPrintFinal is still true, which is its starting value.
			if(debugPrintFinal) {
				boolean useCoordinateRef = true;
				FileUtils.printFeatures(features, Crosswalk.getModel(DetectionFeature.MODEL_TYPE_DETECTOR, useCoordinateRef), outputPath, ((CrosswalkDetector)cd).POINTCLOUD_CRS, null);
			}
			
			Start.exit(0);

			extension.unregister();
		} catch (Exception e) {
			e.printStackTrace();
			Start.exit(1);
		}
	}
}
