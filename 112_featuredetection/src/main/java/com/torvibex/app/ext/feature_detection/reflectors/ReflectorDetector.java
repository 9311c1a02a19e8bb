/*
 * Detects reflectors in point clouds through detectObjects, the only entry point here that runs
 * detection. detectObjects resets the parameters, applies the caller's parameters and hands this
 * instance to one Detector. That Detector calls detectReflectorsMDOT once per point cloud. A point
 * cloud comes either from each dataset or, when the static DEBUG flag is set by main, from the
 * single pointCloudPath. Points stored in intermediateResults during a run are handed back through
 * getIntermediateResults in DETECTOR_CRS.
 */
package com.torvibex.app.ext.feature_detection.reflectors;

import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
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
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReflectorDetector extends StandardDetector implements FeatureDetector {

	/**
	 * Reported by getFeatureType and the only feature type canDetectFeatures accepts.
	 */
	protected static String FEATURE_TYPE = DetectorManager.FEATURETYPE_REFLECTOR;

	protected Params params;

	/**
	 * Response map of the current detectObjects call, kept on the instance for the duration of the
	 * run.
	 */
	protected Map<String, Object> responseParameters;

	/**
	 * Points gathered during a run; getIntermediateResults copies each one into the caller's
	 * pointsToAdd list.
	 */
	protected List<SpatialPoint> intermediateResults;

	public ReflectorDetector() {
		super();
		// A fresh Params and an empty point list let getters such as getDetectionPropertyList work
		// before any run.
		resetState();
	}

	private void resetState() {
		params = new Params();
		intermediateResults = new ArrayList<>();
	}

	@Override
	public String getName() {
		return Settings.getLanguage("feature_detection.reflectors.name", "Reflector Detector");
	}

	@Override
	public String getFeatureName() {
		return Settings.getLanguage("feature_detection.reflectors.feature_name", "Reflector");
	}

	@Override
	public String getFeaturesName() {
		return Settings.getLanguage("feature_detection.reflectors.features_name", "Reflectors");
	}

	@Override
	public String getFeatureType() {
		return FEATURE_TYPE;
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
		return params.getDetectionPropertyListMeasureFunction();
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return params.getDetectionPropertyList();
	}

	@Override
	public AttributeDefinition[] getAttributeDefinitionList(int objType) {
		return Reflector.getAttributeDefinitionList();
	}

	@Override
	public boolean canDetectFeatures(String featureType, String detectionMethod) {
		if (!Strings.equals(featureType, FEATURE_TYPE)) {
			return false;
		}
		// Both the semi-automated and the automated method are accepted, but only together with
		// the reflector feature type.
		if (Strings.equals(detectionMethod, "semi_automated")
				|| Strings.equals(detectionMethod, "automated")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectionMethod,
			ArrayList<I_DataSet> dataSets, Object objectSpatialProperty, String spatialReferencingSystem,
			Map<String, Object> detectionParameters, Map<String, Object> responseParameters,
			ProgressMonitor progressMonitor) throws Exception {
		return null;
	}

	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataSet,
			Object objectSpatialProperty, String detectionMethod, Map<String, Object> detectionParameters,
			Map<String, Object> responseParameters, ProgressMonitor progressMonitor) throws Exception {
		return null;
	}

	@Override
	public String getIntermediateResults(ArrayList<DetectedFeature> detectedFeatures,
			ArrayList<SpatialInformationObject> objectsToAdd, ArrayList<SpatialPoint> pointsToAdd,
			ArrayList<SpatialLine> linesToAdd, ArrayList<SpatialArea> areasToAdd) {
		if (intermediateResults == null && intermediateResults.isEmpty()) {
			return DETECTOR_CRS;
		}

		// Each point is appended to pointsToAdd, and the CRS it is expressed in is returned.
		for (SpatialPoint spatialPoint : intermediateResults) {
			pointsToAdd.add(spatialPoint);
		}
		return DETECTOR_CRS;
	}

	@Override
	public boolean displayProgressbar() {
		return true;
	}

	@Override
	public ArrayList<AttachmentObject> getAttachments(File file) {
		return null;
	}

	@Override
	public boolean detectObjects(String featureType, String detectionMethod, ArrayList<I_DataSet> dataSets,
			Map<String, Object> detectionParameters, Map<String, Object> responseParameters,
			ProgressMonitor progressMonitor) throws Exception {

		// Each run starts from a new Params and an empty point list, so values from an earlier
		// call are not carried over.
		resetState();
		setProgressMonitor(progressMonitor);

		// Outside debug mode, missing datasets end the call early with true; in debug mode
		// dataSets may be null because pointCloudPath supplies the cloud.
		if (!DEBUG && (dataSets == null || dataSets.size() == 0)) {
			Message.print(MODULE, "No dataset found.");
			return true;
		}

		// This must come after resetState, which replaced params; otherwise the caller's values
		// would be lost.
		params.setDetectionParameters(detectionParameters);
		this.responseParameters = responseParameters;

		// One Detector serves every dataset; it works on whatever cloud and CRS were set just
		// before each detectReflectorsMDOT call.
		Detector detector = new Detector(this);

		if (DEBUG) {
			try {
				// A failure to open the debug cloud is printed and the run ends with true instead
				// of throwing.
				setPointCloudAndLocalCRS(pointCloudPath);
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			}
			detector.detectReflectorsMDOT();
		} else {

			// run detector routine
			for (int i = 0; i < dataSets.size(); i++) {
				// The dataset name selects the point cloud and the local CRS used by the following
				// detection pass.
				setPointCloudAndLocalCRS(dataSets.get(i).getDataSetName());
				detector.detectReflectorsMDOT();
			}
		}

		// When cancelled, the call returns true without finishTaskMonitorFinal; every exit of this
		// method that is not an exception returns true.
		if (monitorCancel()) return true;

		// done
		finishTaskMonitorFinal();
		return true;
	}

	@Override
	public boolean createSelectionFile(I_DataSet dataSet, File file, SpatialBox box, ViewDefinition view,
			Map<String, Object> detectionParameters, ProgressMonitor progressMonitor) throws Exception {
		return false;
	}

	@Override
	public boolean clearGround(File source, File target, ViewDefinition view, Map<String, Object> detectionParameters,
			ProgressMonitor progressMonitor) throws Exception {
		return false;
	}



	// debug section

	protected static boolean DEBUG = false;
	private static String pointCloudPath = null;

	protected static String DEBUG_targetpath = null;
	protected static boolean DEBUG_printfinal = true;

	/**
	 * Command-line entry that runs detectObjects in debug mode on a point cloud given as "source",
	 * with "lines" and "target" paths as parameters.
	 */
	public static void main(String[] args) throws Exception {

		try {
			Arguments arguments = new Arguments(args);
			Start.init(arguments);
			long time = System.currentTimeMillis();

			// load extension with settings etc.
			DetectorExtension extension = new DetectorExtension();
			extension.register();

			ReflectorDetector detector = new ReflectorDetector();
			Map<String, Object> detectionParameters = new HashMap<>();
			Map<String, Object> responseParameters = new HashMap<>();


			// set script properties
			DEBUG = true;

			// Read by detectObjects only while DEBUG is true, in place of dataset names.
			pointCloudPath = arguments.getValue("source");
			detectionParameters.put(Params.LINES_PATH, arguments.getValue("lines"));
			detectionParameters.put(Params.TARGET_DIR_PATH, arguments.getValue("target"));
			// Only the side limits present on the command line are put into the map; absent ones
			// leave no entry.
			for (String key : new String[] {Params.LEFT_MIN, Params.LEFT_MAX, Params.RIGHT_MIN, Params.RIGHT_MAX}) {
				if (arguments.getValue(key) != null) detectionParameters.put(key, arguments.getValue(key));
			}


			// detect features
			detector.detectObjects("featuretype", "detectionmethod", null, detectionParameters, responseParameters, null);

			// Prints the test message if the run left one in the response parameters.
			if (responseParameters.containsKey(TestMessages.TEST_MESSAGE)) {
				System.out.println("**** MESSAGE = " + responseParameters.get(TestMessages.TEST_MESSAGE).toString());
			}

			// Elapsed milliseconds are divided by 1000.0 to give seconds, for example 2500 ms
			// prints 2.5.
			System.out.println(" **** Execution time: " + ((System.currentTimeMillis()-time)/1000.0));

			Start.exit(0);

		} catch (Exception e) {
			e.printStackTrace();
			Start.exit(1);
		}
	}

}
