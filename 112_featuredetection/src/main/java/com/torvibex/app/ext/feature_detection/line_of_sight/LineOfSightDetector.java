/*
 * Plugs line-of-sight detection into the detector framework. canDetectFeatures accepts only the
 * line-of-sight feature type with the "automated" method, and many of the interface methods return
 * null or false. detectObjects does the work: it builds fresh parameters from the given map, then
 * for each data set sets the point cloud and local CRS and starts one shared Detector. Two
 * command-line entry points turn arguments into that parameter map, open the source data set
 * through a client from OrbitClientFactory and call detectObjects.
 */
package com.torvibex.app.ext.feature_detection.line_of_sight;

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
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LineOfSightDetector extends StandardDetector implements FeatureDetector {
	
	/**
	 * Tag for log messages, also used by both classifiers in prepareFor.
	 */
	protected static String MODULE = "LineOfSightDetector";
	protected static String FEATURETYPE = DetectorManager.FEATURETYPE_LINE_OF_SIGHT;
	/**
	 * The only method name canDetectFeatures accepts.
	 */
	protected static String METHOD = "automated";
	
	/**
	 * Read by the classifiers' constructors through detector.params; replaced on each
	 * detectObjects call.
	 */
	protected Params params = new Params();

	public String getName() {
		// Looks up a language entry by key, with the English text as the fallback.
		return Settings.getLanguage("feature_detection.line_of_sight.name", "Line Of Sight Detection");
	}

	public String getFeatureName() {
		return Settings.getLanguage("feature_detection.line_of_sight.feature_name", "Line Of Sight");
	}

	public String getFeaturesName() {
		return Settings.getLanguage("feature_detection.line_of_sight.features_name", "Lines Of Sight");
	}

	public String getFeatureType() {
		return FEATURETYPE;
	}

	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
		// No property definitions are offered; callers receive null.
		return null;
	}

	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return null;
	}

	public AttributeDefinition[] getAttributeDefinitionList(int reserved) {
		return null;
	}

	public boolean canDetectFeatures(String featureType, String method) {
		// Both the feature type and the method must match; a null or other method returns false.
		if (Strings.equals(featureType, FEATURETYPE) && Strings.equals(method, METHOD))
			return true;
		return false;
	}

	public ArrayList<DetectedFeature> detectFeatures(String data, String method, ArrayList<I_DataSet> resultsDS, Object featuresDS, String featureDefinitionName, Map<String, Object> parameters, Map<String, Object> externalClasses, ProgressMonitor pm) throws Exception {
		// No feature list is produced here; detection runs through detectObjects.
		return null;
	}

	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataset, Object obj, String method, Map<String, Object> parameters,  Map<String, Object> externalClasses, ProgressMonitor pm) throws Exception {
		return null;
	}

	public boolean displayProgressbar() {
		return false;
	}

	public ArrayList<AttachmentObject> getAttachments(File results_targetFile) {
		return null;
	}

	@Override
	public boolean clearGround(File inputCloud, File outputCloud, ViewDefinition viewDefinition, Map<String, Object> parameters, ProgressMonitor pm) throws Exception {
		return false;
	}

	public String getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> informationObjects, ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
		return null;
	}
	
	@Override
	public boolean detectObjects(String featureType, String method, ArrayList<I_DataSet> dataSets,
			Map<String, Object> parameters, Map<String, Object> extraObjects, ProgressMonitor pm) throws Exception {
		// A fresh Params before parsing means values from an earlier call do not carry over, and
		// keys missing from the map keep the defaults set by reset.
		this.params = new Params();
		// Set before detection starts; both main methods pass null here.
		setProgressMonitor(pm);
		this.params.setDetectionParameters(parameters);
	    // One Detector serves all data sets; each pass first points the detector at the next
	    // cloud.
	    Detector detector = new Detector(this);
	    for (int i=0; i<dataSets.size(); i++) {
	    	I_DataSet ds = dataSets.get(i);
			// Switches the point cloud and local CRS by data set name; this must happen before
			// start, or the detector would run on the previous cloud.
			this.setPointCloudAndLocalCRS(ds.getDataSetName());			
			detector.start();
	    }
		// Called once after every data set has been processed; the method returns true whenever no
		// exception escapes.
		finishTaskMonitorFinal();
		return true;
	}
	
	public boolean createSelectionFile(I_DataSet dataset, File outfile, SpatialBox box, 
			ViewDefinition viewdef, Map<String, Object> params, ProgressMonitor pm) throws Exception {
		return false;
	}

	/**
	 * Same flow as main, with the elapsed time printed through Message in seconds.
	 */
	public static void main0(String[] args) throws Exception {
		try {
			long tstart = System.currentTimeMillis();
			Arguments arguments = new Arguments(args);
			Start.init(arguments);
			System.out.println(" HEY BABY ");

			String source = arguments.getValue("source");
			String targetDir = arguments.getValue("target_dir");
			String positionFilename = arguments.getValue("position");
			// A missing or unreadable flag falls back to false.
			boolean fovCircle = Numbers.getBoolean(arguments.getValue("fov_circle"), false);
			boolean getSelection = Numbers.getBoolean(arguments.getValue("get_selection"), false);
			double distanceMax = Numbers.getDouble(arguments.getValue("distance_max"));
			double lineOfSightRadius = Numbers.getDouble(arguments.getValue("line_of_sight_radius"));
			double objectThickness = Numbers.getDouble(arguments.getValue("object_thickness"));

			HashMap<String, Object> orbitParameters = new HashMap<String, Object>();
			
			// Keys come from Params, so setDetectionParameters reads these values back; the source
			// is not put in the map but opened as a data set.
			orbitParameters.put(Params.POSITION_FILENAME, positionFilename);
			orbitParameters.put(Params.TARGET_DIR, targetDir);
			orbitParameters.put(Params.FOV_CIRCLE, fovCircle);
			orbitParameters.put(Params.GET_SELECTION, getSelection);
			orbitParameters.put(Params.SEARCH_DISTANCE_MAX, distanceMax);
			orbitParameters.put(Params.LINE_OF_SIGHT_RADIUS, lineOfSightRadius);
			orbitParameters.put(Params.OBJECT_THICKNESS, objectThickness);

			I_OrbitClient orbitClient = OrbitClientFactory.create();
			orbitClient.open();
			I_DataSet pointCloudDsrc1 = orbitClient.openDataSet(source);
			
			ArrayList<I_DataSet> results = new ArrayList<I_DataSet>();
			results.add(pointCloudDsrc1);
			LineOfSightDetector l = new LineOfSightDetector();
			HashMap<String, Object> externalClasses = new HashMap<String, Object>();
			
			// The empty map is passed as the extra objects, and the progress monitor is null.
			l.detectObjects(FEATURETYPE, METHOD, results, orbitParameters, (Map<String, Object>)externalClasses, null);
			
			Message.print(MODULE, " _______ Execution time: "+((System.currentTimeMillis()-tstart)/1000.0)+" sec.");
			// Exit code 0 after a normal run, 1 after any exception.
			Start.exit(0);
		}
		catch (Exception e) {
			e.printStackTrace();
			Start.exit(1);
		}
	}

	/**
	 * Command-line entry point: reads source, target_dir, position, fov_circle, get_selection,
	 * distance_max, line_of_sight_radius and object_thickness, then runs detection on the single
	 * source data set.
	 */
	public static void main(String[] args) {
		try {
			Arguments arguments = new Arguments(args);
			Start.init(arguments);
			
			long tstart = System.currentTimeMillis();
			System.out.println(" ***** hey bbay!");
		
			String source = arguments.getValue("source");
			String targetDir = arguments.getValue("target_dir");
			String positionFilename = arguments.getValue("position");
			boolean fovCircle = Numbers.getBoolean(arguments.getValue("fov_circle"), false);
			
			boolean getSelection = Numbers.getBoolean(arguments.getValue("get_selection"), false);
			double distanceMax = Numbers.getDouble(arguments.getValue("distance_max"));
			double lineOfSightRadius = Numbers.getDouble(arguments.getValue("line_of_sight_radius"));
			double objectThickness = Numbers.getDouble(arguments.getValue("object_thickness"));
			
			HashMap<String, Object> orbitParameters = new HashMap<String, Object>();
			
			orbitParameters.put(Params.POSITION_FILENAME, positionFilename);
			orbitParameters.put(Params.TARGET_DIR, targetDir);
			orbitParameters.put(Params.FOV_CIRCLE, fovCircle);
			orbitParameters.put(Params.GET_SELECTION, getSelection);
			orbitParameters.put(Params.SEARCH_DISTANCE_MAX, distanceMax);
			orbitParameters.put(Params.LINE_OF_SIGHT_RADIUS, lineOfSightRadius);
			orbitParameters.put(Params.OBJECT_THICKNESS, objectThickness);

			I_OrbitClient orbitClient = OrbitClientFactory.create();
			orbitClient.open();
			I_DataSet pointCloudDsrc1 = orbitClient.openDataSet(source);
			
			ArrayList<I_DataSet> results = new ArrayList<I_DataSet>();
			results.add(pointCloudDsrc1);
			LineOfSightDetector l = new LineOfSightDetector();
			HashMap<String, Object> externalClasses = new HashMap<String, Object>();
			
			l.detectObjects(FEATURETYPE, METHOD, results, orbitParameters, (Map<String, Object>)externalClasses, null);

			// Elapsed milliseconds divided by 1000.0 gives seconds, e.g. 2500 ms prints 2.5.
			System.out.println(" *** Execution time: "+((System.currentTimeMillis()-tstart)/1000.0));
			Start.exit(0);
		}
		catch (Exception e) {
			e.printStackTrace();
			Start.exit(1);
		}
	}
}
