/*
 * Runs clash detection over one or more point cloud datasets and turns the hits into detected
 * features or into files in a project directory. Both detection entry points do the same setup.
 * They reset the parameters, fill them from the selected parameter map and create one Detector
 * bound to this instance. Then, for each dataset in order, they open its point cloud and local CRS
 * and call detectClashes on that same Detector, so hits from every dataset gather in it.
 * getFeatures and getIntermediateResults read this shared Detector afterwards. detectObjects also
 * writes point, outline and selection outputs through writeResults, which uses the open point
 * cloud's file name and so runs before closePointCloud.
 */
package com.torvibex.app.ext.feature_detection.clashes3D_RND;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.detection.multiset.publics.MultisetWriteUtil;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clash Detector
 */
public class ClashDetector extends StandardDetector implements FeatureDetector {

	/** This string is used to print module name. */
	public static String MODULE = "ClashDetector";

	/** This extension give information about this feature type. */
	public static String FEATURE_TYPE = DetectorManager.FEATURETYPE_CLASH_DETECTION;

	/** This extension give information about how the detection is performed. */
	public static String DETECTION_METHOD = "automated";

	/**
	 * Names of the per-type selection files for hits, near hits and the watch list. writeResults
	 * looks these up in the project directory, merges the included ones into the main selection
	 * and then deletes some of them, depending on the parameters.
	 */
	protected static String HITS_FILE = "hits.ops";
	protected static String NEARHITS_FILE = "nearhits.ops";
	protected static String WATCHLIST_FILE = "watchlist.ops";

	/**
	 * Replaced by a fresh Params at the start of each detection call, before the selected
	 * parameters are applied, so values never carry over from a previous run.
	 */
	protected Params params;
	/**
	 * Detector of the latest detection run. It is null until detectFeatures or detectObjects
	 * creates one, and getFeatures and getIntermediateResults both check for that.
	 */
	protected Detector detector;

	public ClashDetector() {
		super();
		// Params exist from construction, so the property and attribute definition queries work
		// before any detection has run.
		resetParams();
	}

	private void resetParams() {
		params = new Params();
	}

	/**
	 * Converts every hit held by the last Detector into a DetectedFeature, using the detector and
	 * point cloud CRS and the current classification flag. Returns an empty list, not null, when
	 * no detection has run.
	 */
	protected ArrayList<DetectedFeature> getFeatures(){
		ArrayList<DetectedFeature> detectedFeatures = new ArrayList<>();

		boolean applyClassification = params._applyClassification;
		if(detector == null)
			return detectedFeatures;

		for(Clash clash : detector.getHits()){
			detectedFeatures.add(clash.getFeature(DETECTOR_CRS, POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_DETECTOR, applyClassification));
		}

		return detectedFeatures;
	}

	public String getName() {
		return Settings.getLanguage("feature_detection.clashes.name", "Clash Detector");
	}

	public String getFeatureName() {
		return Settings.getLanguage("feature_detection.clashes.feature_name", "Clash");
	}

	public String getFeaturesName() {
		return Settings.getLanguage("feature_detection.clashes.features_name", "Clashes");
	}

	public String getFeatureType() {
		return FEATURE_TYPE;
	}

	/**
	 * The preference panel gets the measure-function property list, not the full list that
	 * getDetectionPropertyList returns.
	 */
	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
		return params.getDetectionPropertyListMeasureFunction();
	}

	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return params.getDetectionPropertyList();
	}

	/**
	 * featureType is ignored; the attribute columns depend only on whether classification is
	 * applied.
	 */
	public AttributeDefinition[] getAttributeDefinitionList(int featureType) {
		return Clash.getAttributeDefinitionList(params._applyClassification);
	}

	/**
	 * True only when both values match, for example the clash feature type with the method
	 * "automated"; a matching type with any other method gives false.
	 */
	public boolean canDetectFeatures(String featureType, String detectionMethod) {
		boolean canDetect = false;
		if(Strings.equals(featureType, FEATURE_TYPE)){
			if(Strings.equals(DETECTION_METHOD, detectionMethod)){
				canDetect = true;
			}
		}
		return canDetect;
	}

	/**
	 * Detects clashes in every dataset of the list and returns all hits as features. Returns null
	 * when, outside debug mode, the list is null or empty, or when the run was cancelled.
	 */
	public ArrayList<DetectedFeature> detectFeatures(
			String featureType,		//The feature type.
			String detectionMethod,	//The detection method.
			ArrayList<I_DataSet> dataSetList,	//Datasets to search objects from.
			Object spatialFilter,	//Spatial filter (envelope).
			String projectRootPath,
			Map<String, Object> selectedDetectionParameters,
			Map<String, Object> extraDetectionParameters,
			ProgressMonitor progressMonitor) throws Exception {

		resetParams();

		//STEP 1: init
		setProgressMonitor(progressMonitor); //Set up progress monitor
		// The empty-dataset check is skipped in debug mode.
		if(!DEBUG){
			if(dataSetList == null || dataSetList.size() == 0){
				Message.print(MODULE, "No dataset found.");
				return null;
			}
		}

		//STEP 2: parameters
		params.setDetectionParameters(selectedDetectionParameters);

		//STEP 3: detect clashes
		detector = new Detector(this);
		// All datasets feed the same Detector, so hits accumulate across point clouds. Each
		// iteration switches the open point cloud and local CRS before detecting.
		for(int p = 0; p < dataSetList.size(); p++){
			String pointCloudFileName = dataSetList.get(p).getDataSetName();
			setPointCloudAndLocalCRS(pointCloudFileName);

			//execute detectClashes
			detector.detectClashes();
		}

		// Cancellation is checked only once all datasets have been processed; the point cloud is
		// closed before null is returned.
		if(monitorCancel()){
			closePointCloud();
			return null;
		}

		//STEP 4: ArrayList<DetectedFeature> to return
		ArrayList<DetectedFeature> detectedFeatures = getFeatures();

		//STEP 5: close point cloud
		closePointCloud();

		return detectedFeatures;
	}

	/**
	 * This single-dataset variant performs no detection and always returns null.
	 */
	@Override
	public ArrayList<DetectedFeature> detectFeatures(
			String featureType,		//The feature type.
			I_DataSet dataSet,	//Datasets to select the objects from.
			Object spatialFilter,	//Spatial filter (envelope).
			String projectRootPath,
			Map<String, Object> selectedDetectionParameters,
			Map<String, Object> extraDetectionParameters,
			ProgressMonitor progressMonitor) throws Exception {

		ArrayList<DetectedFeature> detectedFeatures = null;

		return detectedFeatures;
	}

	/**
	 * Lets the Detector fill the given lists with its intermediate results when one exists. The
	 * point cloud CRS is returned either way, and with no detector the lists are left untouched.
	 */
	public String getIntermediateResults(ArrayList<DetectedFeature> detectedFeatures,
										 ArrayList<SpatialInformationObject> soList, ArrayList<SpatialPoint> pList,
										 ArrayList<SpatialLine> lList, ArrayList<SpatialArea> aList){

		String pointCloudsCRS = POINTCLOUD_CRS;

		//Show main results (clashes)
		if(detector != null)
			detector.getIntermediateResults(detectedFeatures, soList, pList, lList, aList);

		return pointCloudsCRS;
	}

	/**
	 * A progress bar is always requested.
	 */
	public boolean displayProgressbar() {

		boolean displayProgressbar = true;

		return displayProgressbar;
	}

	/**
	 * No attachments are produced; null is returned rather than an empty list.
	 */
	public ArrayList<AttachmentObject> getAttachments(File projectRootPath) {
		return null;
	}

	/**
	 * Runs the same detection loop as detectFeatures, but writes the hits to the project directory
	 * instead of returning them. Returns false only when, outside debug mode, no dataset is given;
	 * every other path returns true, cancellation included.
	 */
	@Override
	public boolean detectObjects(
			String featureType,
			String detectionMethod,
			ArrayList<I_DataSet> dataSetList,
			Map<String, Object> selectedDetectionParameters,
			Map<String, Object> extraDetectionParameters,
			ProgressMonitor progressMonitor) throws Exception {

		//STEP 1: init
		resetParams();
		setProgressMonitor(progressMonitor); //Set up progress monitor
		if(!DEBUG){
			if(dataSetList == null || dataSetList.size() == 0){
				Message.print(MODULE, "No dataset found.");
				return false;
			}
		}

		//STEP 2: parameters
		params.setDetectionParameters(selectedDetectionParameters);

		//STEP 3: detect clashes
		detector = new Detector(this);
		for(int p = 0; p < dataSetList.size(); p++){
			String pointCloudFileName = dataSetList.get(p).getDataSetName();
			setPointCloudAndLocalCRS(pointCloudFileName);

			//execute detectClashes
			detector.detectClashes();
		}
		// Cancelling after detection returns true without writing any results.
		if(monitorCancel()){
			closePointCloud();
			return true;
		}


		//STEP 4: results
		startNewIndeterminateTaskMonitor("Creating results");
		// The hit count is only logged here; writeResults fetches the hits again itself.
		List<Clash> hits = detector.getHits();
		Message.print(MODULE, "Number of hits detected: " + hits.size());

		//STEP 5: export results
		writeResults(DetectionFeature.MODEL_TYPE_ATTRIBUTES);
		// A cancel during writing still returns true, skips finishTaskMonitorFinal and closes the
		// point cloud.
		if(monitorCancel()){
			closePointCloud();
			return true;
		}
		finishTaskMonitorFinal();

		//STEP 6: close point cloud
		closePointCloud();

		return true;
	}


	/**
	 * Writes the hits, their outlines and the selection files into the project directory.
	 */
	private void writeResults(String modelType){

		// All output options are read up front from the current parameters. The cluster distance
		// also serves as the buffer around each hit's selection.
		String projectLocation = params._targetDirPath;
		boolean selectionPerCluster = params._selectionPerCluster;
		boolean selectionPerType = params._selectionPerType;
		double selectionBuffer = params._clusterDistance;
		boolean withReducedRefInMultiset = params.flagAllHits;
		boolean withNearHitsInMultiset = params.includeNearHits;
		boolean withWatchListInMultiset = params.includeWatchList;
		boolean get2DOutline = params._get2DOutline;
		boolean get3DOutline = params._get3DOutline;
		boolean getOutlinePerCluster = params._getOutlinePerCluster;
		boolean applyClassification = params._applyClassification;

		// Without a target directory nothing is written and no selection files are touched.
		if(projectLocation == null){
			Message.print(MODULE, "Project location is null.");
			return;
		}

		File projectDir = new File(projectLocation);
		// A missing directory is created together with its parents.
		if(!projectDir.exists()){
			projectDir.mkdirs();
		}
		Message.print(MODULE, "Return objects by project. Project dir: "+projectDir.getAbsolutePath());
		Message.print(MODULE, "Project location: "+projectDir.getAbsolutePath());

		//List of hits
		List<Clash> hits = detector.getHits();

		//Attributes definition
		AttributeSetDefinition attDef = MultisetWriteUtil.getProjectAttributeSetDefinition();
		// The clash attribute columns are appended to the project's base attribute set, and all
		// three model definitions share that one set.
		AttributeDefinition[] attDefArray = Clash.getAttributeDefinitionList(applyClassification);
		for(AttributeDefinition ad : attDefArray){
			attDef.add(ad);
		}

		// The point and 3D outline definitions pass true as the last argument and the 2D outline
		// definition passes false; the first argument is handed to MultisetWriteUtil as is.
		ModelDefinition md_point = MultisetWriteUtil.getProjectModelDefinition(1, attDef, true);
		ModelDefinition md_outline2d = MultisetWriteUtil.getProjectModelDefinition(6, attDef, false);
		ModelDefinition md_outline3d = MultisetWriteUtil.getProjectModelDefinition(6, attDef, true);

		//Prepare result objects to be written
		DetectedProject pr_a_proj = new DetectedProject(md_point, POINTCLOUD_CRS);
		// Three collectors, one per model definition, are filled in the loop and written once
		// after it.
		DetectedProject pr_g2d_proj = new DetectedProject(md_outline2d, POINTCLOUD_CRS);
		DetectedProject pr_g3d_proj = new DetectedProject(md_outline3d, POINTCLOUD_CRS);

		// Each hit always adds a point object. It also writes its own selection file when
		// selectionPerCluster is set, and adds 2D or 3D outlines when those options are on.
		for(int f = 0; f < hits.size(); f++){
			Clash hit = hits.get(f);

			//Create and add attributeObject
			pr_a_proj.addObject(hit.getSpatialInformationObject(md_point, modelType, applyClassification));

			//per hit (object)
			if(selectionPerCluster){
				// The per-hit selection file is keyed by the hit's feature ID. A failure while
				// saving is printed and the loop moves on to the next hit.
				File selectionFile = MultisetWriteAdvanced.getProjectSelectionFile(projectDir, false, hit.getFeatureID());
				try {
					hit.saveSelection(selectionFile.getAbsolutePath(), pointCloud.getFileName(), DETECTOR_CRS, POINTCLOUD_CRS, selectionBuffer, getProgressMonitor());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			//add outline in case (y) : outline is loaded in multiset
			if(get2DOutline){
				SpatialInformationObject soOutline2D = hit.getSpatialInformationObjectOutline2D(md_outline2d, modelType, applyClassification);
				pr_g2d_proj.addObject(soOutline2D);

				//in case (z) : outline is added to selection folder
				if(getOutlinePerCluster){
					// With getOutlinePerCluster, the outline is also written on its own under the
					// hit's feature ID, in addition to going into the combined project.
					DetectedProject pr_g2d_folder = new DetectedProject(md_outline2d, POINTCLOUD_CRS);
					pr_g2d_folder.addObject(soOutline2D);
					MultisetWriteAdvanced.addOutlinesToProject(FEATURE_TYPE, projectDir, hit.getFeatureID(), false, false, pr_g2d_folder);
				}

			}
			if(get3DOutline){
				SpatialInformationObject soOutline3D = hit.getSpatialInformationObjectOutline3D(md_outline3d, modelType, applyClassification);
				pr_g3d_proj.addObject(soOutline3D);

				//in case (z) : outline is added to selection folder
				if(getOutlinePerCluster){
					DetectedProject pr_g3d_folder = new DetectedProject(md_outline3d, POINTCLOUD_CRS);
					pr_g3d_folder.addObject(soOutline3D);
					// This mirrors the 2D branch, using the 3D model and passing true as the
					// second flag.
					MultisetWriteAdvanced.addOutlinesToProject(FEATURE_TYPE, projectDir, hit.getFeatureID(), false, true, pr_g3d_folder);
				}
			}

			// In debug mode, each hit's clearance point coordinates are written to a file named
			// after its feature ID in the debug target directory.
			if(DEBUG){
				String debug_pts = DEBUG_targetdir+"\\clash_pts_"+hit.getFeatureID()+".ovf";
				ArrayList<CloudPoint> pts = hit.getClearanceObject().getList();
				List opts = new ArrayList<>();
				for(CloudPoint pt : pts){
					opts.add(pt.getCoordinate());
				}
				FileUtils.printCoordinates(opts, debug_pts, DETECTOR_CRS, null);
			}
		}

		//ADD PROJECT OBJECTS
		MultisetWriteAdvanced.addResultsToProjectDataSet(FEATURE_TYPE, projectDir, false, pr_a_proj);
		// The combined outline projects use -1 in place of a feature ID. They are written even
		// when their option is off, in which case they hold no objects.
		MultisetWriteAdvanced.addOutlinesToProject(FEATURE_TYPE, projectDir, -1, false, false, pr_g2d_proj);
		MultisetWriteAdvanced.addOutlinesToProject(FEATURE_TYPE, projectDir, -1, false, true, pr_g3d_proj);

		//GET NECESSARY SELECTION
		File hits_selfile = MultisetWriteAdvanced.getProjectTypeSelectionFile(projectDir, false, HITS_FILE);
		File nearhits_selfile = MultisetWriteAdvanced.getProjectTypeSelectionFile(projectDir, false, NEARHITS_FILE);
		File watchlist_selfile = MultisetWriteAdvanced.getProjectTypeSelectionFile(projectDir, false, WATCHLIST_FILE);
		File selectionFile = MultisetWriteAdvanced.getProjectMainSelectionFile(projectDir, false);
		// A type file is merged only if it exists and its include flag is set. For example, with
		// flagAllHits true and the other two false, only the hits file goes into the main
		// selection.
		ArrayList<String> merge_selfiles = new ArrayList<String>();

		if(hits_selfile.exists()){
			if(withReducedRefInMultiset)
				merge_selfiles.add(hits_selfile.getAbsolutePath());
		}
		if(nearhits_selfile.exists()){
			if(withNearHitsInMultiset)
				merge_selfiles.add(nearhits_selfile.getAbsolutePath());
		}
		if(watchlist_selfile.exists()){
			if(withWatchListInMultiset)
				merge_selfiles.add(watchlist_selfile.getAbsolutePath());
		}


		Message.print(MODULE, "Hits selection: "+hits_selfile.getAbsolutePath());
		Message.print(MODULE, "Near hits selection: "+nearhits_selfile.getAbsolutePath());
		Message.print(MODULE, "Watch list selection: "+watchlist_selfile.getAbsolutePath());
		Message.print(MODULE, "Master selection: "+selectionFile.getAbsolutePath());

		// Merging uses the open point cloud's file. On failure the trace is printed and the method
		// returns before any type selection file is deleted.
		if(!merge_selfiles.isEmpty()){
			try {
				OPCFile.mergeSelectionFiles(pointCloud.getFileName(), merge_selfiles, selectionFile.getAbsolutePath(), getProgressMonitor());
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		//DELETE OBSOLETE SELECTION
		if(withReducedRefInMultiset == false){
			// Each type file that was not merged into the main selection is deleted. When
			// selectionPerType is off, the merged ones are deleted as well, so only the main
			// selection remains.
			if(hits_selfile.exists()){
				try {
					FileSystem.deleteFile(hits_selfile.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if(withNearHitsInMultiset == false){
			if(nearhits_selfile.exists()){
				try {
					FileSystem.deleteFile(nearhits_selfile.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if(withWatchListInMultiset == false){
			if(watchlist_selfile.exists()){
				try {
					FileSystem.deleteFile(watchlist_selfile.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Without per-type selections, all three type files are removed, after any merge has
		// already read them.
		if(selectionPerType == false){
			if(hits_selfile.exists()){
				try {
					FileSystem.deleteFile(hits_selfile.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(nearhits_selfile.exists()){
				try {
					FileSystem.deleteFile(nearhits_selfile.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(watchlist_selfile.exists()){
				try {
					FileSystem.deleteFile(watchlist_selfile.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Creating a selection file is not supported; the method always returns false.
	 */
	public boolean createSelectionFile(I_DataSet dataSet, File selectionFile,
			SpatialBox spatialBox, ViewDefinition viewDefinition, Map<String, Object> selectedDetectionParameters,
			ProgressMonitor progressMonitor) throws Exception {
		return false;
	}

	/**
	 * Ground clearing is not supported; the method always returns false.
	 */
	@Override
	public boolean clearGround(File pointCloud, File groundModel,
			ViewDefinition viewDefinition, final Map<String, Object> selectedDetectionParameters,
			ProgressMonitor progressMonitor) throws Exception {
		return false;
	}

	/* ---------- MAIN METHOD*/
	protected static boolean DEBUG = false;
	/**
	 * Debug settings assigned only by main. While DEBUG is set, the empty-dataset check is skipped
	 * and writeResults writes a coordinate file for each hit into DEBUG_targetdir.
	 */
	protected static String DEBUG_pointcloud = null;
	protected static String DEBUG_targetdir = null;


	//MAIN for debugging
	public static void main(String[] args) throws Exception {
		System.out.println(" *********** HEY YOOO");
		// Initialises the application from the arguments, registers the detector extension,
		// switches on debug mode with a fixed parameter set and runs detectObjects. Exits with 0
		// on success and with 1 on any exception.
		try {
			Start.init(new Arguments(args));

			//Register extension
			DetectorExtension detectionEngine = new DetectorExtension();
			detectionEngine.register();

			ClashDetector clashdet = new ClashDetector();

			//SET DEBUG TESTS
			DEBUG = true;
			Map<String, Object> detectionParameters = new HashMap<String, Object>();

			DEBUG_pointcloud = "D:\\DATA\\20210507_ClassifiedPointCloud_ClashDetection\\Model.opc";
			detectionParameters.put(ParamsDefinition.FLAG_ALL_HITS, true);
			detectionParameters.put(ParamsDefinition.NEAR_HITS_INCLUDE, false);
			detectionParameters.put(ParamsDefinition.WATCH_LIST_INCLUDE, false);
			detectionParameters.put(ParamsDefinition.OUTLINE_FIT_RECTANGLE, false);
			detectionParameters.put(ParamsDefinition.SELECTION_PER_CLUSTER, false);
			detectionParameters.put(ParamsDefinition.INTERPOLATE_ROLL, true);
			detectionParameters.put(ParamsDefinition.INTERPOLATION_STEP, .3);
			DEBUG_targetdir = "D:\\DEV\\39 clash detection\\1.2\\model\\result4";
			// Printing the parameters is best-effort; any exception while printing one is
			// swallowed and the loop continues.
			for(String key : detectionParameters.keySet()){
				try{
					System.out.println(" *********** PARAM "+key+"   "+detectionParameters.get(key).toString());
				} catch (Exception e){
				}
			}

			System.out.println(" *********** START " );

			// Called without a dataset list, extra parameters or a progress monitor.
			clashdet.detectObjects(DetectorManager.FEATURETYPE_CLASH_DETECTION,
					"automated", 
					null, detectionParameters, null, null);
			Start.exit(0);
		}catch (Exception e) {
			e.printStackTrace();
			Start.exit(1);
		}

	}

}
