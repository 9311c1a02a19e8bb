/*
 * Detects ridges in point clouds from manually placed start points, supporting only the
 * semi_automated method. The start input is one coordinate or an array of coordinates, which is
 * transformed from the caller's CRS into DETECTOR_CRS. A fresh Detector then runs for each chosen
 * dataset and adds Ridge objects back through addFeature. After each dataset, collectFeatures
 * converts the found ridges to DetectedFeature objects using that dataset's CRS pair and clears
 * the per-dataset list. Every detectFeatures call begins with resetState, so results, CRS and the
 * point cloud are rebuilt per call.
 */
package com.torvibex.app.ext.feature_detection.ridges;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.app.ext.feature_detection.math_tools.Statistics;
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
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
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

/**
 * Feature detection for ridges using "semi_automated" mode.
 *
 */
public class RidgeDetector extends StandardDetector implements FeatureDetector {

	public static final String MODULE = "DetectorRidges";

	public static final AttributeDefinition ATTRIBUTE_QUALITY = new AttributeDefinition("Quality", null,
			7, null);

	/**
	 * Ridges found for the current dataset only; collectFeatures empties it after converting them.
	 */
	private List<Ridge> ridges;
	/**
	 * Converted features accumulated over all datasets of one call; stays null while no dataset
	 * has yielded a ridge.
	 */
	private ArrayList<DetectedFeature> detectedFeatures;

	protected boolean print_lines = true;

	/**
	 * Detector of the latest run, kept so getIntermediateResults can reach its ridge; resetState
	 * sets it back to null.
	 */
	private Detector detector;

	protected Params params;


	
	public RidgeDetector() {
		super();
		params = new Params();
	}

	private void runDetection(Coord3dDouble[] startPoints, Map<String, Object> resultParameters) throws Exception {
		print_lines = true;

		Message.print(MODULE, "Finding features");
		// A new Detector per run, so no state from the previous dataset's detection is reused.
		detector = new Detector(this);
		detector.detect(startPoints, resultParameters);

		Message.print(MODULE, "Closing pointcloud.");
	
	}

	/**
	 * Builds an axis-aligned cube of side 2*radius around coord: with radius 0.5 at (10, 20, 5)
	 * the bounds run from (9.5, 19.5, 4.5) to (10.5, 20.5, 5.5). Points in it are fetched from the
	 * current cloud, converted from POINTCLOUD_CRS to DETECTOR_CRS and filtered by the include and
	 * exclude classifications in params.
	 */
	protected List<CloudPoint> getSurroundingPoints3D(Coord3dDouble coord, double radius) throws Exception {
		SpatialBounds bounds = new SpatialBounds();
		bounds.addXYZ(coord.getX()-radius, coord.getY()-radius, coord.getZ()-radius);
		bounds.addXYZ(coord.getX()+radius, coord.getY()+radius, coord.getZ()+radius);

		List<CloudPoint> pointsTree = PointCloudUtils.getCloudPointsBounds3D(pointCloud, POINTCLOUD_CRS,
				DETECTOR_CRS,
				bounds, 0.01, params.classificationInclude, params.classificationExclude );

		return pointsTree;
	}

	protected void addFeature(Ridge feature) {
		// IDs follow insertion order within a dataset: the first ridge gets 1, the second 2.
		// Because collectFeatures replaces the list, numbering starts again at 1 for the next
		// dataset.
		feature.setFeatureID(ridges.size()+1);
		ridges.add(feature);
	}


	@Override
	public boolean canDetectFeatures(String featureType, String detectionMethod) {
		if (!Strings.equals(featureType, DetectorManager.FEATURETYPE_RIDGE)) return false;
		if (!Strings.equals("semi_automated", detectionMethod)) return false;
		return true;
	}
	
	/**
	 * Clears results, parameters, cloud, both CRS values and the detector so that nothing from an
	 * earlier call leaks into this one.
	 */
	private void resetState() {
		this.ridges = new ArrayList<>();
		this.detectedFeatures = null;
		params.reset();
		pointCloud = null;
		this.DETECTOR_CRS = null;
		this.POINTCLOUD_CRS = null;
		detector = null;
	}

	private void collectFeatures() {
		if (ridges != null && !ridges.isEmpty()) {
			if (detectedFeatures == null) {
				this.detectedFeatures = new ArrayList<>();
			}
			for (Ridge feature : ridges) {
				// The conversion uses the current dataset's DETECTOR_CRS and POINTCLOUD_CRS, so it
				// must run before the next dataset replaces them.
				DetectedFeature detectedFeature = feature.getFeature(DETECTOR_CRS, POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_DETECTOR);
				detectedFeatures.add(detectedFeature);
			}

			// A fresh list keeps ridges already converted from being added a second time after the
			// next dataset.
			this.ridges = new ArrayList<>();
		}
	}

	/**
	 * Gives an empty list rather than null when no ridge was found on any dataset.
	 */
	private ArrayList<DetectedFeature> getDetectedFeatures() {
		if (detectedFeatures == null) {
			return new ArrayList<>();
		} else {
			Message.print(MODULE,"Number of features to return: "+detectedFeatures.size());
			return detectedFeatures;
		}
	}
	


	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectionMethod, 
			ArrayList<I_DataSet> addedDataSets, Object objectSpatialProperty, String CRS, 
			Map<String, Object> detectionParameters, Map<String, Object> unusedParameters, 
			ProgressMonitor pm) throws Exception {
		resetState();
		setProgressMonitor(pm);
		
		if (addedDataSets == null || addedDataSets.size() == 0) {
			Message.print(MODULE, "No dataset found.");
			return null;
		}

		if (!detectionMethod.equals("semi_automated")) {
			Message.print(MODULE, "Incorrect detection method.");
			return null;
		}
		this.params.setDetectionParameters(detectionParameters);

		// get start points from the spatial input (array or single coordinate)
		Coord3dDouble[] manualSpatialInput = null;
		// An array input passes this cast; a single coordinate throws here and the exception is
		// ignored.
		try {
			manualSpatialInput = (Coord3dDouble[]) objectSpatialProperty;
		} catch (Exception e) {
			// do nothing
		}
		// A single coordinate is wrapped into a one-element array; for array input this cast
		// throws and the array from the previous step is kept.
		try {
			Coord3dDouble coord = (Coord3dDouble) objectSpatialProperty;
			manualSpatialInput = new Coord3dDouble[]{coord};
		} catch (Exception e) {
			// do nothing
		}
		if (manualSpatialInput == null) { 
			Message.print(MODULE, "No starting point found.");
			return null; 
		}
		
		// The mean of all start points is the single location tested against each dataset's
		// bounds.
		Coord3dDouble inputCoordAverage = Statistics.getAverage(manualSpatialInput);

		for (int idx = 0; idx < addedDataSets.size(); idx++) {
			// check for intersections with a dataset
			setPointCloudAndLocalCRS(addedDataSets.get(idx).getDataSetName());
			clipToSelection(params._pointCloudSelection);
			// The averaged point is moved into POINTCLOUD_CRS before the containment test, so it
			// is compared in the same CRS as the cloud.
			boolean intersect = addedDataSets.get(idx).getBounds().contains3D(
					CRSTransform.transformCoordinate(inputCoordAverage, CRS, POINTCLOUD_CRS));

			if (intersect) {
				Coord3dDouble[] startPoints = new Coord3dDouble[manualSpatialInput.length];
				for (int k = 0; k < manualSpatialInput.length; k++) {
					// Start points go into DETECTOR_CRS, the system the detector works in, which
					// was set for this dataset above.
					startPoints[k] = CRSTransform.transformCoordinate(manualSpatialInput[k], CRS, DETECTOR_CRS);
				}

				// run detector routine
				runDetection(startPoints, unusedParameters);
				// Converts this dataset's ridges immediately, while its CRS pair is still the
				// current one.
				collectFeatures();
			}
		}


		// A cancelled run returns null and skips finishTaskMonitorFinal.
		if (monitorCancel()) return null;

		// done
		ArrayList<DetectedFeature> detectedFeatures = getDetectedFeatures();
		finishTaskMonitorFinal();
		return detectedFeatures;

	}

	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataSet,
			Object objectSpatialProperty, String CRS, Map<String, Object> detectionParameters, 
			Map<String, Object> unusedParameters, ProgressMonitor pm) throws Exception 
	{
		resetState();
		setProgressMonitor(pm);

		if (dataSet == null) {
			Message.print(MODULE, "No dataset found.");
			return null;
		}
		if (!featureType.equals("semi_automated")) {
			Message.print(MODULE, "Incorrect detection method.");
			return null;
		}

		// get params from preferences
		this.params.setDetectionParameters(detectionParameters);

		// get start points from the spatial input (array or single coordinate)
		Coord3dDouble[] manualSpatialInput = null;
		try {
			manualSpatialInput = (Coord3dDouble[]) objectSpatialProperty;
		} catch (Exception e) {
			// do nothing
		}
		try {
			Coord3dDouble coord = (Coord3dDouble) objectSpatialProperty;
			manualSpatialInput = new Coord3dDouble[]{coord};
		} catch (Exception e) {
			// do nothing
		}
		if (manualSpatialInput == null) {
			Message.print(MODULE, "No starting point found.");
			return null;
		}

		// Unlike the multi-dataset variant, no bounds test is made; detection always runs on the
		// given dataset.
		setPointCloudAndLocalCRS(dataSet.getDataSetName());
		clipToSelection(params._pointCloudSelection);
		Coord3dDouble[] startPoints = new Coord3dDouble[manualSpatialInput.length];
		for (int k = 0; k < manualSpatialInput.length; k++) {
			startPoints[k] = CRSTransform.transformCoordinate(manualSpatialInput[k], CRS, DETECTOR_CRS);
		}
		// run detector routine
		runDetection(startPoints, unusedParameters);
		collectFeatures();

		if (monitorCancel()) return null;

		// done
		ArrayList<DetectedFeature> detectedFeatures = getDetectedFeatures();
		finishTaskMonitorFinal();
		return detectedFeatures;
	}


	// debug section

	private static boolean debugEnabled = false;
	protected static String DEBUG_targetpath = null;
	protected static boolean DEBUG_printfinal = true;

	protected static void debugPrints(String msg) {
		if (debugEnabled) {
			Message.print("DEBUG", msg);
		}
	}

	public static void main(String[] args) {
		try {
			Arguments arguments = new Arguments(args);
			Start.init(arguments);

			String targetpath = null;

			try {
				arguments.getValue("pointcloud");
			} catch (Exception e) {
				System.out.println(" ERROR: could not get source file");
			}
			try {
				targetpath = arguments.getValue("targetpath");
			} catch (Exception e) {
				System.out.println(" ERROR: could not get target file");
			}
			// The start points and their CRS are both read from the file at the "startpoints"
			// path.
			String startPointsPath = arguments.getValue("startpoints");
			Coord3dDouble[] startPoints = FileUtils.getCoordinates3DFromFile(startPointsPath);
			String startPointCRS = DataSetCRS.getResourceCRS(startPointsPath);

			if (startPoints == null) {
				System.out.println(" *** start points == null");
			} else {
				System.out.println(" *** start points == "+startPoints.length);
			}

			// set debug settings
			debugEnabled = true;
			// Setting the debug flag and target path before the detector is looked up makes
			// debugPrints active during the run.
			DEBUG_targetpath = targetpath;
			DetectorExtension extension = new DetectorExtension();
			extension.register();

			// detect features
			FeatureDetector detector = DetectorManager.findDetector(DetectorManager.FEATURETYPE_RIDGE,
					"semi_automated");

			ArrayList<DetectedFeature> features = detector.detectFeatures("semi_automated", null,
					startPoints, startPointCRS, new TreeMap<>(), new TreeMap<>(), null);

			// print results
			if (DEBUG_printfinal) {
				// The cast relies on the manager returning a RidgeDetector for the ridge type and
				// the semi_automated method.
				Utils.print(features, (RidgeDetector) detector);
			}

			Message.print(MODULE, "Done");
			Start.exit(0);

		} catch (Exception e) {
			Message.printError(MODULE, e, "Error while detecting rails.");
			Start.exit(1);
		}
	}

	@Override
	public String getIntermediateResults(ArrayList<DetectedFeature> detectedFeatures,
                                         ArrayList<SpatialInformationObject> objectsToAdd, ArrayList<SpatialPoint> pointsToAdd,
                                         ArrayList<SpatialLine> linesToAdd, ArrayList<SpatialArea> areasToAdd) {

		try {
			// Before any run the detector field is null; the exception that results, or any error
			// from the ridge, is swallowed and only the CRS is returned.
			detector.getRidge().getIntermediateResults(detectedFeatures,objectsToAdd,pointsToAdd,linesToAdd,areasToAdd);
		} catch (Exception e) {
			// do nothing
		}

		return DETECTOR_CRS;
	}

	@Override
	public boolean displayProgressbar() {
		return false;
	}

	@Override
	public AttributeDefinition[] getAttributeDefinitionList(int objType) {
		return Ridge.getAttributeDefinitionList();
	}
	
	@Override
	public String getName() {
		return Settings.getLanguage("feature_detection.ridge.name", "Ridge Detector");
	}

	@Override
	public String getFeatureName() {
		return Settings.getLanguage("feature_detection.ridge.feature_name", "Ridge");
	}

	@Override
	public String getFeaturesName() {
		return Settings.getLanguage("feature_detection.ridge.features_name", "Ridges");
	}

	@Override
	public ArrayList<AttachmentObject> getAttachments(File exportFile) {
		return null;
	}
	@Override
	public String getFeatureType() {
		return DetectorManager.FEATURETYPE_RIDGE;
	}
	

	@Override
	public boolean detectObjects(String featureType, String detectionMethod, ArrayList<I_DataSet> dataSets, 
			Map<String, Object> detectionParameters, Map<String, Object> responseParameters, 
			ProgressMonitor pm) throws Exception 
	{
		return false;
	}
	@Override
	public boolean createSelectionFile(I_DataSet dataSet, File outputFile, SpatialBox bounds, 
			ViewDefinition view, Map<String, Object> detectionParameters, 
			ProgressMonitor pm) throws Exception 
	{
		return false;
	}
	@Override
	public boolean clearGround(File input, File exportFile, ViewDefinition view, 
			Map<String, Object> responseParameters, ProgressMonitor pm) throws Exception 
	{
		return false;
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
		return params.getDetectionPropertyListMeasureFunction();
	}
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return params.getDetectionPropertyList();
	}
}
