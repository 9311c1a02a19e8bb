/*
 * Finds a fence near one or more start coordinates in point-cloud datasets and returns it as a
 * list of detected features. Each detection call resets state, reads the parameters, turns the
 * start object into a coordinate array, opens a dataset with its local CRS, transforms the start
 * points into that CRS and searches there. In the multi-dataset form, the fence found in one
 * dataset is then extended through the datasets not yet covered. The fence is then numbered,
 * stored, converted to features and returned. The inherited point cloud, the CRS strings and the
 * fence fields are instance state shared by all these steps.
 */
package com.torvibex.app.ext.feature_detection.fences;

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
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.orbit.PointCloudDataSet;
import com.torvibex.tool.Strings;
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
import java.util.TreeMap;

/* Semi-automated detection of fences.
*/
public class FenceDetector extends StandardDetector implements FeatureDetector {

	/**
	 * Hides StandardDetector.MODULE, so messages printed here use this name, while inherited
	 * methods such as monitorCancel still print under the base class's module name.
	 */
	public static String MODULE = "FenceDetector";
	/**
	 * Parsed detection settings; cleared by reset and refilled from the caller's parameter map at
	 * the start of every detection.
	 */
	protected Params params = new Params();

	/**
	 * Finished fences awaiting conversion; buildFeatures empties it after converting.
	 */
	private List<Fence>              fences;
	private ArrayList<DetectedFeature> detectedFeatures;
	/**
	 * Fence being detected or extended in the current call; null when none was found.
	 */
	private Fence                    currentFence;

	// =========================== FENCE DETECTION ===========================

	// Find fence at given location
	private void detectFenceAt(Coord3dDouble[] start, Map<String,Object> detectorParameters) {
		// Read before the search so the no-points branch can tell whether a selection clip may be
		// what emptied the point set.
		final String pointcloud_selection = params._pointCloudSelection;
		List<Coord3dDouble> pointcloud_coordinates = Utils.getPointCloudCoordinates(this, start);
		if (pointcloud_coordinates == null || pointcloud_coordinates.isEmpty()) {
			Message.print(MODULE, "No pointcloud points found on the vicinity of start coordinate(s).");
			// Flags the caller's output map so it knows the selection limited the point cloud;
			// detection ends either way.
			if (pointcloud_selection != null && detectorParameters != null) {
				detectorParameters.put("limit_point_cloud_selection", true);
				return;
			} else return;
		}
		// Searches the collected points with the configured segment length; a null result means no
		// fence, and currentFence stays null for the caller to test.
		currentFence = Detector.findFence(pointcloud_coordinates, start, params._segmentsLength, this);
		if (currentFence == null) {
			Message.print(MODULE, "Could not find fence at the location.");
		} else {
			// Grows the found fence from the start coordinates, then checks for cancellation.
			Detector.extendDetection(currentFence, start, this);
			if (monitorCancel()) return;
		}
	}

	// ===========================  MEASUREMENT FUNCTIONS ===========================

	// Extend current measurement to specified dataset.
	protected void extendDetection(String dataset_path) throws Exception {
		// Re-opens the point cloud on another dataset and continues the current fence there,
		// keeping the fence's original local CRS.
		Message.print(MODULE, "Extend measurement to dataset " + dataset_path);
		// The fence keeps the local CRS it was found in.
		String fenceCRS = DETECTOR_CRS;
		// Replaces pointCloud and POINTCLOUD_CRS with the new dataset's values; DETECTOR_CRS is
		// overwritten here and restored on the next line.
		setPointCloudAndLocalCRS(dataset_path);
		DETECTOR_CRS = fenceCRS;
		// Clips with the same selection used for the first dataset, so every dataset is searched
		// over the same area.
		clipToSelection(params._pointCloudSelection);

		currentFence.extend(this);
		// Recomputes the fence's final coordinates after the extension.
		currentFence.buildFinalCoordinates(null, this);
	}

	// Reset data members
	private void reset() {
		// Called at the start of both detectFeatures methods, so one instance carries no fences or
		// parameters between calls.
		fences = new ArrayList<>();
		detectedFeatures = null;
		params.reset();
		currentFence = null;
	}

	// Add current fence to the list of fences
	private void addCurrentFence() {
		// Nothing to add when detection found no fence.
		if (currentFence == null) return;
		if (fences == null) fences = new ArrayList<>();
		// IDs are 1-based and follow list order: the first fence added gets 1, the second 2.
		currentFence.setFeatureID(fences.size()+1);
		fences.add(currentFence);
	}

	// Build detected fence features from the collected fences
	private void buildFeatures() {
		if (fences == null) return;
		if (detectedFeatures == null) detectedFeatures = new ArrayList<>();
		for (Fence fence: fences) {
			// Converts from DETECTOR_CRS using the POINTCLOUD_CRS of the dataset opened last.
			detectedFeatures.add(fence.getFeature(DETECTOR_CRS, POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_DETECTOR));
		}
		// Emptied so a repeated call does not convert the same fences twice.
		fences = new ArrayList<>();
	}

	// Return the detected features
	private ArrayList<DetectedFeature> getDetectedFeatures() {
		// Returns an empty list rather than null when no features were built.
		if (detectedFeatures == null) return new ArrayList<>();
		Message.print(MODULE, "Number of features to return: " + detectedFeatures.size());
		return detectedFeatures;
	}

	// =========================== ESSENTIAL DETECTOR METHODS ===========================

	// Can this detector detect the given type of feature using the given method
	public boolean canDetectFeatures(String featuretype, String detect_method) {
		// Only the fence feature type together with the semi_automated method is accepted.
		if (Strings.equals(featuretype, DetectorManager.FEATURETYPE_FENCE) &&
				       Strings.equals("semi_automated", detect_method)) return true;
		return false;
	}

	// Main detection method
	public ArrayList<DetectedFeature> detectFeatures(String featuretype, String detect_method, ArrayList<I_DataSet> datasets,
	                                                 Object start_object, String start_crs, Map<String,Object> detectorParameters,
	                                                 Map<String,Object> mapOutputParameters, ProgressMonitor monitor) throws Exception {
		// State is cleared before the monitor is set and the inputs are checked, so early returns
		// leave no old results behind.
		reset();
		setProgressMonitor(monitor);
		// An empty or missing dataset list is refused unless allowNoDataset has been set by the
		// test main.
		if (! allowNoDataset && (datasets == null || datasets.size() == 0)) {
			Message.print(MODULE, "No dataset found.");
			return null;
		}
		// Currently only semi-automated allowed
		if (! detect_method.equals("semi_automated")) {
			Message.print(MODULE, "Incorrect detection method.");
			return null;
		}
		// Fills params after reset, so values missing from the map fall back to whatever
		// Params.reset left.
		params.setDetectionParameters(detectorParameters);
		Coord3dDouble[] start = null;
		// Accepts either an array or a single coordinate: each cast is tried and its failure
		// ignored, and a single coordinate is wrapped in a one-element array.
		try {start = (Coord3dDouble[])start_object;} catch (Exception e) {}
		try {
			Coord3dDouble s = (Coord3dDouble)start_object;
			start = new Coord3dDouble[] {s};
		} catch (Exception e) {}
		if (start == null) {
			Message.print(MODULE, "No starting point found.");
			return null;
		}

		// Detect fence(s)
		boolean[] detect_done = new boolean[datasets.size()];    // False if the dataset has not been covered in detection yet
		// Records which datasets the current fence already covers.
		Arrays.fill(detect_done, false);
		for (int n=0; n<datasets.size(); n++) {
			// Datasets are tried in list order until one yields a fence. Datasets tried before it
			// stay unmarked and are therefore extended later.
			setPointCloudAndLocalCRS(datasets.get(n).getDataSetName());
			clipToSelection(params._pointCloudSelection);
			Coord3dDouble[] trans_start   = new Coord3dDouble[start.length];
			for (int i=0; i<start.length; i++) {
				// Repeated for each dataset because DETECTOR_CRS is recomputed from each dataset's
				// point bounds.
				trans_start[i] = CRSTransform.transformCoordinate(start[i], start_crs, DETECTOR_CRS);
			}
			detectFenceAt(trans_start, mapOutputParameters);
			if (currentFence  != null) {
				detect_done[n] = true;
				break;
			}
		}

		// Make sure current fence covers all datasets
		if (currentFence != null && datasets.size() > 1) {
			boolean done = true;
			// The first pass extends into every unmarked dataset and marks it. The second pass
			// finds nothing unmarked, so the loop stops.
			while (done) {
				done = false;
				for (int n=0; n<datasets.size(); n++) {
					if (! detect_done[n]) {
						// Example: with three datasets and the fence found in the second, this
						// extends into the first and then the third.
						extendDetection(datasets.get(n).getDataSetName());
						detect_done[n] = true;
						done = true;
					}
				}
			}
		}
		// Order matters: the fence must be stored before buildFeatures converts the stored list.
		addCurrentFence();
		buildFeatures();
		// A cancelled detection returns null, not the features built so far.
		if (monitorCancel()) return null;
		ArrayList<DetectedFeature> d_features = getDetectedFeatures();
		finishTaskMonitorFinal();
		return d_features;
	}

	// Main interface method
	@Override
	public ArrayList<DetectedFeature> detectFeatures(String detect_method, I_DataSet dataset, Object start_object,
	                                                 String start_crs, Map<String,Object> detectorParameters,
	                                                 Map<String,Object> mapOutputParameters, ProgressMonitor monitor) throws Exception {
		// Single-dataset variant: same steps as the list form, with no extension into other
		// datasets.
		reset();
		setProgressMonitor(monitor);
		if (dataset == null) {
			Message.print(MODULE, "No dataset found.");
			return null;
		}
		// Currently only semi-automated allowed
		if (! detect_method.equals("semi_automated")) {
			Message.print(MODULE, "Incorrect detection method.");
			return null;
		}
		params.setDetectionParameters(detectorParameters);
		Coord3dDouble[] start = null;
		try {start = (Coord3dDouble[])start_object;} catch (Exception e) {}
		try {
			Coord3dDouble s = (Coord3dDouble)start_object;
			start = new Coord3dDouble[] {s};
		} catch (Exception e) {}
		if (start == null) {
			Message.print(MODULE, "No starting point found.");
			return null;
		}
		// Detect fence
		setPointCloudAndLocalCRS(dataset.getDataSetName());
		clipToSelection(params._pointCloudSelection);
		Coord3dDouble[] trans_start   = new Coord3dDouble[start.length];
		for (int i=0; i<start.length; i++) {
			trans_start[i] = CRSTransform.transformCoordinate(start[i], start_crs, DETECTOR_CRS);
		}
		// The caller's output map receives the limit_point_cloud_selection flag when no points are
		// found.
		detectFenceAt(trans_start, mapOutputParameters);
		addCurrentFence();
		buildFeatures();
		if (monitorCancel()) return null;
		ArrayList<DetectedFeature> d_features = getDetectedFeatures();
		finishTaskMonitorFinal();
		return d_features;
	}

	// Object detection is not supported by this detector
	@Override
	public boolean detectObjects(String featureType, String detector, ArrayList<I_DataSet> listOfDataSets,
	                             Map<String, Object> detectorParameters, Map<String,Object> mapOutputParameters,
	                             ProgressMonitor monitor) throws Exception { return false; }

	// Selection files and ground clearing are not supported by this detector
	public boolean createSelectionFile(I_DataSet dataset, File object, SpatialBox mask, ViewDefinition selectionParameters, Map<String, Object> detectorParameters, ProgressMonitor monitor) throws Exception { return false; }
	@Override
	public boolean clearGround(File input, File output, ViewDefinition selectionParameters, Map<String,Object> detectorParameters, ProgressMonitor monitor) throws Exception { return false; }


	/**
	 * The geometry type is ignored; fences always use the same attribute set.
	 */
	public AttributeDefinition[] getAttributeDefinitionList(int geometry_type) {
		return Fence.getAttributeDefinitionList();
	}

	public String getFeatureType() { return DetectorManager.FEATURETYPE_FENCE; }

	/**
	 * Fills the caller's lists with the current fence's intermediate geometry, if any, and returns
	 * the CRS those results are in.
	 */
	public String getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> roofPicture,
	        ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> polygons) {
		if (currentFence != null) currentFence.getIntermediateResults(features, roofPicture, points, lines, polygons);
		return DETECTOR_CRS;
	}

	// Can have preference panel
	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
		return params.getDetectionPropertyListMeasureFunction();
	}

	// Get list of properties
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return params.getDetectionPropertyList();
	}

	/**
	 * Tells the caller not to show its own progress bar for this detector.
	 */
	public boolean displayProgressbar() { return false; }

	public String getName() {
		// Localised name from settings, with the given English text as the default.
		return Settings.getLanguage("feature_detection.fence.name", "Fence Detector");
	}

	public String getFeatureName() {
		return Settings.getLanguage("feature_detection.fence.feature_name", "Fence");
	}

	public String getFeaturesName() {
		return Settings.getLanguage("feature_detection.fence.features_name", "Fences");
	}

	public ArrayList<AttachmentObject> getAttachments(File path) { return null; }

	/////////// TEST /////////

	public static void main(String[] args) throws Exception {
		// Lets the test run past the empty-dataset check; only the list form of detectFeatures
		// reads this flag.
		allowNoDataset = true;
		try {
			Arguments arguments     = new Arguments(args);
			Start.init(arguments);
			I_OrbitClient client    = OrbitClientFactory.create();
			client.open();
			I_DataSet pointcloud    = client.addDataSet(client.getLocalDataSetServer(), new PointCloudDataSet(arguments.getValue("pointcloud")));
			String testcoordinates  = arguments.getValue("testcoordinates");
			// Stored statically so print can also write into this directory.
			resultsDirPath          = arguments.getValue("detectedFeatures.results_target_dirpath");

			DetectorExtension detectorExtension = new DetectorExtension();
			detectorExtension.register();
			DetectorManager.listDetectors();
			// Looks the detector up through the manager after registering the extension, so the
			// run uses the same path as a real client.
			FeatureDetector detectorFence = DetectorManager.findDetector(DetectorManager.FEATURETYPE_FENCE, "semi_automated");
			TreeMap<String, Object> detectionParameters = Params.getParameters(arguments);

			Coord3dDouble[] start3D = FileUtils.getCoordinates3DFromFile(testcoordinates);
			// The start coordinates are taken to be in the CRS attached to the coordinate file.
			String ref              = DataSetCRS.getResourceCRS(testcoordinates);

			ArrayList<DetectedFeature> features  = new ArrayList<>();
			for (Coord3dDouble coordinate: start3D) {
				// One detection per test coordinate, each wrapped in a one-element array, with no
				// output map and no progress monitor.
				ArrayList<DetectedFeature> detectedObjects = detectorFence.detectFeatures("semi_automated", pointcloud, new Coord3dDouble[] {coordinate}, ref, detectionParameters,null,null);
				features.addAll(detectedObjects);
			}
			Message.print(MODULE, "Printing detected features to file: " + resultsDirPath);
			System.out.println(" >>> fences = " + features.size());
			for (int i=0; i<features.size(); i++) {
				if (features.get(i) == null) { System.out.println(" >> fence " + i + " is null"); continue; }
				else                         System.out.println(" >> fence " + i + " is not null");
				DetectedFeature df = features.get(i);
				if (df.getObject() == null) { System.out.println(" >> fence " + i + " object is null"); continue; }
				if (df.getObject().getSpatialObject().getBounds() == null) { System.out.println(" >> fence " + i + " bounds is null"); continue; }
				SpatialBounds bounds = df.getObject().getSpatialObject().getBounds();
				System.out.println(" >>       bounds size x = " + bounds.getSizeX() + "  y = " + bounds.getSizeY());
				SpatialLine sline = (SpatialLine)df.getObject().getSpatialObject();
				System.out.println(" >>       coordinate count = " + sline.getPath().getCoordinateCount());
				if (df.getModel()  == null) System.out.println(" >> fence " + i + " model is null");
			}
			// Skipped when print has already run, since print clears printResults.
			if (printResults) Utils.print(features, resultsDirPath, ((FenceDetector)detectorFence).POINTCLOUD_CRS);
			// This is needed so the program ends
			Start.exit(0);
			detectorExtension.unregister();
		} catch (Exception oe) {
			oe.printStackTrace();
			Start.exit(1);
		}
	}
	static boolean allowNoDataset = false;

	private static String resultsDirPath;
	/**
	 * Writes intermediate coordinates to the results directory and turns off the final printing of
	 * features in main.
	 */
	protected void print(List<Coord3dDouble> coordinates) {
		Utils.print(this, resultsDirPath, coordinates);
		printResults = false;
	}
	private static boolean printResults = true;
}
