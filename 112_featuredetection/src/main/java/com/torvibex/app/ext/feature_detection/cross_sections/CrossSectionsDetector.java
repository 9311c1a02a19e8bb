/*
 * Adapts cross-section processing of point clouds to the detection framework through
 * detectObjects, which rebuilds the parameters from the options map and creates one Detector bound
 * to this instance on first use. For each dataset it then runs either a free section along a
 * polyline or, as the flags allow, the steps create, prepare, detect profiles and recalculate
 * slopes, in that order. Points passed to addIntermediateResult collect in a list that
 * getIntermediateResults hands to callers. The feature-detection, selection-file, ground-clearing
 * and attachment hooks return null or false, and main runs a sample configuration.
 */
package com.torvibex.app.ext.feature_detection.cross_sections;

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

/**
* Detector that creates cross sections of point clouds and detects their profiles
*
*/

public class CrossSectionsDetector extends StandardDetector implements FeatureDetector {

	/**
	 * Tag passed as the first argument to Message.print for the timing message at the end of
	 * detectObjects.
	 */
	protected static String MODULE = "CrossSectionsDetector";
	
    protected static String FEATURE_TYPE = DetectorManager.FEATURETYPE_CROSS_SECTION;
    /**
     * Only this method string, paired with FEATURE_TYPE, makes canDetectFeatures return true.
     */
    protected static String DETECTION_METHOD = "automated";
    
    /**
     * Replaced by a new Params at the start of each detectObjects call, so settings from an
     * earlier run do not carry over.
     */
    protected Params params;
    /**
     * Created on the first detectObjects call and reused by later calls; it is given this instance
     * when it is built.
     */
    protected Detector detector;
    /**
     * Stays null until addIntermediateResult first runs, and it grows across calls because nothing
     * here clears it.
     */
    protected List<SpatialPoint> intermediateResults;
    
    // =========================================================================================================
	// constructor
	
	public CrossSectionsDetector() {
		super();
		// Params must exist before any run because getDetectionPropertyList reads it directly.
		initParams();
	}
	
	private void initParams() {
    	this.params = new Params();
    }
    
    // =========================================================================================================

	@Override
	public String getName() {
		return Settings.getLanguage("feature_detection.cross_sections.name", "Cross Sections Detector");
	}

	@Override
	public String getFeatureName() {
		return Settings.getLanguage("feature_detection.cross_sections.feature_name", "Cross Section");
	}

	@Override
	public String getFeaturesName() {
		return Settings.getLanguage("feature_detection.cross_sections.features_name", "Cross Sections");
	}

	@Override
	public String getFeatureType() {
		return FEATURE_TYPE;
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
		return null;
	}
	
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return params.getDetectionPropertyList();
	}
	
	@Override
	public AttributeDefinition[] getAttributeDefinitionList(int index) {
		return null;
	}

	@Override
	public boolean canDetectFeatures(String featureType, String detectionMethod) {
		if (Strings.equals(featureType, FEATURE_TYPE) && Strings.equals(detectionMethod, DETECTION_METHOD))
			return true;
		else
			return false;
	}

	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectionMethod,
			ArrayList<I_DataSet> datasets, Object inputGeometry, String projId, Map<String, Object> detectionPropertyValues,
			Map<String, Object> resultOptions, ProgressMonitor progress) throws Exception {
		return null;
	}

	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataset, Object inputGeometry, String folder,
			Map<String, Object> detectionOptions, Map<String, Object> resultOptions, ProgressMonitor progress) throws Exception {
		return null;
	}
	
	@Override
	public String getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> groundPoints,
			ArrayList<SpatialPoint> detectedPoints, ArrayList<SpatialLine> detectedLines, ArrayList<SpatialArea> detectedAreas) {
		// The null check covers runs that added no intermediate point; the points are appended to
		// the caller's list, not swapped in for it, and the inherited POINTCLOUD_CRS value is
		// returned either way.
		if (intermediateResults != null)
			detectedPoints.addAll(intermediateResults);
		return POINTCLOUD_CRS;
	}
	
	protected void addIntermediateResult(SpatialPoint point) {
		// The list is created on first use.
		if (intermediateResults == null)
			intermediateResults = new ArrayList<>();
		this.intermediateResults.add(point);
	}
	
	@Override
    public boolean displayProgressbar() {
        return true;
    }
	
	@Override
	public ArrayList<AttachmentObject> getAttachments(File projectFolderPath) {
		return null;
	}
	
	// =========================================================================================================
	
	@Override
	public boolean detectObjects(String folder, String detectionMethod, ArrayList<I_DataSet> datasets,
			Map<String, Object> detectionOptions, Map<String, Object> resultOptions, ProgressMonitor progress)
			throws Exception {

		// Start time for the total processing time printed at the end.
		long usedTime = System.currentTimeMillis();
		initParams();
		setProgressMonitor(progress);
		// The options must reach params before the Detector steps below run, since the branch
		// choices read params fields.
		params.setDetectionParameters(detectionOptions);
		
		if (detector == null)
			detector = new Detector(this);
		
		// process the input point clouds
		for (int i = 0; i < datasets.size(); i++) {
			I_DataSet dataset = datasets.get(i);
			// set point cloud information
			setPointCloudAndLocalCRS(dataset.getDataSetName());
			// check which process should be executed
			if (params._freeSectionLinePath != null) { // create a free section (along a polyline)
				detector.createFreeCrossSection();
			} else {
				// Each step runs only if its flag is set, always in this order; with the flags
				// main sets, only createCrossSections runs.
				if (params._createSections)
					detector.createCrossSections();
				if (params._prepareSections)
					detector.prepareSections(params._prepareOneSection);
				if (params._detectProfiles)
					detector.detectProfiles(params._prepareOneSection);
				if (params._recalculateSlopes)
					detector.recalculateAngles(true);
			}
		}
		// Runs once after the loop, so it closes the point cloud last set in the loop.
		pointCloud.close();
		// On cancellation the method returns true at once, skipping finishTaskMonitorFinal,
		// closePointCloud and the timing message.
		if (monitorCancel())
			return true;
		finishTaskMonitorFinal();
		closePointCloud();
		// Elapsed milliseconds divided by 1000.0 give seconds with a fraction, for example 12345
		// ms prints as 12.345 seconds.
		Message.print(MODULE, "Total processing time: " + (System.currentTimeMillis() - usedTime) / 1000.0 + " seconds");
		return true;
	}
	
	// =========================================================================================================
	
	@Override
	public boolean createSelectionFile(I_DataSet dataset, File selectionFile, SpatialBox selectionBox,
			ViewDefinition viewDefinition, Map<String, Object> selectionOptions, ProgressMonitor progress)
			throws Exception {
		return false; // is not supported here
	}
	
	@Override
	public boolean clearGround(File inputFile, File outputFile, ViewDefinition viewDefinition,
			Map<String, Object> groundOptions, ProgressMonitor progress) throws Exception {
		return false; // is not supported here
	}
	
	// =========================================================================================================
	
	/** Used for test purpose */
	public static void main(String[] args) {
        try {
			// The command-line arguments go to Start.init before any other work.
			Arguments arguments = new Arguments(args);
			Start.init(arguments);
			long timeStamp = System.currentTimeMillis();

			CrossSectionsDetector landslideDetection = new CrossSectionsDetector();
			TreeMap<String, Object> parameters = new TreeMap<String, Object>();  // parameters
			TreeMap<String, Object> resultParameters = new TreeMap<String, Object>();  // result information
			ArrayList<I_DataSet> inputDataSets = new ArrayList<I_DataSet>();
			
			String workspacePath = "D:\\DEV\\58 cross sections\\2.1\\point_cloud_2.opc";
			// One client opens the sample point cloud, which is the only entry in the dataset
			// list.
			I_OrbitClient client = OrbitClientFactory.create();
			client.open();
			I_DataSet ds = client.openDataSet(workspacePath);
			inputDataSets.add(ds);
			
			// Sample settings: fixed width 4.0, thickness 0.1, interval 0.30, profile point
			// interval 0.1 and radius 0.05, with section creation as the only enabled step.
			parameters.put(Params.WIDTH_OPTION, Params.WIDTH_OPTION_FIXED);
			parameters.put(Params.WIDTH_FIXED, 4.0);
			parameters.put(Params.PATH_FILEPATH, "D:\\DEV\\58 cross sections\\2.1\\line.ovf");
			parameters.put(Params.TARGET_DIR, "D:\\DEV\\58 cross sections\\2.1\\line_project");
			parameters.put(Params.THICKNESS, 0.1d);
			parameters.put(Params.INTERVAL, 0.30d);
			parameters.put(Params.PROFILE_POINT_INTERVAL, 0.1d);
			parameters.put(Params.PROFILE_POINT_RADIUS, 0.05d);
			parameters.put(Params.CREATE_SECTIONS, true);
			parameters.put(Params.PREPARE_SECTIONS, false);
			parameters.put(Params.DETECT_PROFILES, false);
			
			// Progress is null here, and the feature type and method strings passed in are not
			// checked by detectObjects.
			landslideDetection.detectObjects("featuretype", "method", inputDataSets, parameters, resultParameters, null);
            
			// The dataset is closed before the client that opened it.
			ds.close();
            client.close();
            System.out.println(" *** Execution time: " + (System.currentTimeMillis() - timeStamp) / 1000.0);
    		// Exit code 0 after a normal run, 1 after any exception, whose stack trace is printed
    		// first.
    		Start.exit(0);
        } catch (Exception t) {
            t.printStackTrace();
            Start.exit(1);
        }
	}
	
}
