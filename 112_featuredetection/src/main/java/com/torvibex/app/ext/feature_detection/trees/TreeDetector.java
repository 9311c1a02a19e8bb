/*
 * Detects trees in point-cloud datasets, either around one seed coordinate (semi-automated mode)
 * or across the whole cloud (automated mode). Each entry point calls reset, loads the caller's
 * parameters into Params, opens each dataset's point cloud and hands control to Detector or
 * DetectorAutomated. Those detectors report back through addTree, addCandidate, addSeedPointsModel
 * and addToResponseParameters. The accumulated trees and candidates are shared state:
 * collectFeatures turns them into DetectedFeature objects and fills the response map from the
 * first tree, while saveResults writes them to project datasets and merges each tree's saved
 * selection and point cloud files.
 */
package com.torvibex.app.ext.feature_detection.trees;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectedSpatialAttribute;
import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.detection.multiset.publics.MultisetWriteUtil;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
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
 * Tree detector.
 */
public class TreeDetector extends StandardDetector implements FeatureDetector
{
	/**
	 * Used as the tag for every Message.print call in this class.
	 */
	static String logTag = "TreeDetector";

	/** Feature type */
	private static String featureType = DetectorManager.FEATURETYPE_TREE;

	/** Semi-automated detection mode */
	private static String semiAutomatedMode = "semi_automated";

	/** Automated detection mode */
	private static String automatedMode = "automated";
	
	/** Detection parameters */
	Params params;
	
	/** Detected trees */
	protected List<Tree> detectedTrees;

	/** Detected tree candidates */
	protected List<TreeCandidate> detectedCandidates;

	/**
	 * Empty constructor.
	 */
	public TreeDetector() {
		// After construction every list and map field is already non-null and empty, so the add
		// and count methods work before any detection call.
		reset();
	}

	/**
	 * Reset all temporary data.
	 */
	protected void reset() {
		// Fresh collections are created rather than cleared, so results from an earlier detection
		// run cannot leak into the next one.
		params = new Params();
		detectedTrees = new ArrayList<>();
		detectedCandidates = new ArrayList<>();
		// A private empty map lets addToResponseParameters work before a detection call; each
		// entry point replaces it with the caller's map right after reset.
		_responseParameters = new TreeMap<>();
		// The two file-name lists stay null until addTree first receives a file name, and
		// saveResults checks for null before merging.
		seedPointsModel = null;
		selectionFileNames = null;
		pointCloudFileNames = null;
	}


	/**
	 * Add tree object.
	 * @param tree
	 */
	protected void addTreeSAVE(Tree tree) {
		// IDs are one-based and follow insertion order: with two trees already stored, the next
		// tree gets ID 3. This variant writes no files.
		tree.setFeatureID(detectedTrees.size() + 1);
		detectedTrees.add(tree);
	}
	
	private ArrayList<String> selectionFileNames;
	private ArrayList<String> pointCloudFileNames;
	
	/**
	 * Add tree object and remember its saved selection and point cloud files.
	 * @param tree
	 */
	protected void addTree(Tree tree) {
		// The ID is assigned before saveSelectionAndPointCloud runs, so the tree already carries
		// its final ID while its files are written.
		tree.setFeatureID(detectedTrees.size() + 1);
		String [] fileNames = null;
		// A failure while saving is printed and swallowed; the tree is still added below, just
		// without file names.
		try {
			fileNames = tree.saveSelectionAndPointCloud(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only a two-element result is used: index 0 is the selection file and index 1 the point
		// cloud file. Each null entry is skipped on its own, so the two lists may end up with
		// different lengths.
		if(fileNames != null && fileNames.length == 2)
		{
			if(fileNames[0] != null)
			{
				if(selectionFileNames == null)
					selectionFileNames = new ArrayList<>();
				selectionFileNames.add(fileNames[0]);
			}
			if(fileNames[1] != null)
			{
				if(pointCloudFileNames == null)
					pointCloudFileNames = new ArrayList<>();
				pointCloudFileNames.add(fileNames[1]);
			}
		}
		// The tree is stored whether or not its files were saved.
		detectedTrees.add(tree);
	}

	/**
	 * Add tree candidate, unless it is too close to an existing one.
	 * @param treeCandidate
	 */
	protected void addCandidate(TreeCandidate treeCandidate) {
		// A new candidate is rejected when its 2D distance to any stored candidate is strictly
		// below this minimum. With a minimum of 1.5, an existing candidate at (0,0) and a new one
		// at (1,1) give about 1.414, so the new one is dropped. A new one at (1.5,0) gives exactly
		// 1.5 and is kept. The first candidate is always accepted.
		double minDist = params._distBetweenTrunksMin;
		for(TreeCandidate candidate : detectedCandidates)
			if(CoordinateUtils.distance2D(treeCandidate.getCoordinate(), candidate.getCoordinate()) < minDist)
				return;
		// The ID is assigned only after the distance check passes, so accepted candidates are
		// numbered 1..n without gaps.
		treeCandidate.setID(detectedCandidates.size() + 1);
		detectedCandidates.add(treeCandidate);
	}
	
	private Model seedPointsModel;

	/**
	 * Set seed points model.
	 * @param model
	 */
	protected void addSeedPointsModel(Model model) {
		// Replaces any earlier model; saveResults uses it only in semi-automated mode, to take the
		// seed attribute set.
		seedPointsModel = model;
	}
	
	/**
	 * Get number of trees.
	 * @return
	 */
	protected int getFeaturesCount() {
		return detectedTrees.size();
	}
	
	/**
	 * Get number of tree candidates.
	 * @return
	 */
	protected int getCandidatesCount() {
		return detectedCandidates.size();
	}

	/**
	 * Return 2D coordinates within given bounds.
	 */
	protected List<Coord3dDouble> getCoordinates2D(SpatialBounds bounds) {
		// Points are filtered by the include and exclude classification lists from params and
		// passed together with both CRS names.
		if(pointCloud != null)
		return PointCloudUtils.getCoordinatesBounds2D(pointCloud, POINTCLOUD_CRS, DETECTOR_CRS, bounds, 0.0, params.classificationInclude, params.classificationExclude);
		return PointCloudUtils.getCoordinatesBounds2D(pointCloud, POINTCLOUD_CRS, DETECTOR_CRS, bounds, 0.0, params.classificationInclude, params.classificationExclude);
	}

	/**
	 * Clear current selection by reopening the point cloud.
	 */
	protected void clearSelection() {
		// Reopens the cloud from its current file name, so pointCloud must already be set. If
		// reopening fails, the error is only printed and the old handle remains.
		try {
			pointCloud = OPCReader.openFile(pointCloud.getFileName(), false);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return;
	}



	/**
	 * Check if it is possible to detector trees with given parameters.
	 */
	@Override
	public boolean canDetectFeatures(String featureType, String detectionMode)
	{
		// The featureType parameter shadows the static field, hence the qualified name. Both the
		// type check and the mode check must pass.
		if(!Strings.equals(featureType, TreeDetector.featureType))//wrong feature type
			return false;
		if(!Strings.equals(detectionMode, semiAutomatedMode) && !Strings.equals(detectionMode, automatedMode))//wrong detection mode
			return false;
		return true;
	}

	
	/**
	 * Detect features from given data sets, location and parameters.
	 */
	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType,
			String detectionMode, 
			ArrayList<I_DataSet> dataSets,
			Object relatedObject,
			String relatedObjectCrs,
			Map<String, Object> detectionParameters,
			Map<String, Object> responseParameters,
			ProgressMonitor progressMonitor) throws Exception
	{
		// Reset comes first so trees from a previous call are not returned again. The caller's
		// response map then replaces the private one, so collectFeatures writes straight into it.
		reset();
		this._responseParameters = responseParameters;
		setProgressMonitor(progressMonitor);
		
		// A null or empty dataset list returns null before any parameter is read.
		if(dataSets == null || dataSets.size() == 0)
		{
			Message.print(logTag, "No dataset found.");
			return null;
		}
		
		Message.print(logTag, "Number of datasets received: " + dataSets.size());

		Message.print(logTag, "Starting detection of tree feature in given location.");
		// Parameters are loaded before branching because clipToSelection and both detectors read
		// them.
		params.setDetectionParameters(detectionParameters);

		/** Semi-automated detection */
		if(Strings.equals(detectionMode, semiAutomatedMode))
		{
			Message.print(logTag, "Starting detection of tree feature in given location.");
			// Any relatedObject that is not a Coordinate throws ClassCastException here. A null
			// object is allowed and makes the loop open datasets without detecting.
			Coordinate c = (Coordinate)relatedObject;
			Detector detector = new Detector(this);
			// One Detector instance serves all datasets, so trees found in each dataset accumulate
			// in detectedTrees. Each cloud is opened and clipped to the selection before
			// detection.
			for(int ii=0;ii<dataSets.size();ii++)
			{
				String fileName = dataSets.get(ii).getDataSetName();
				Message.print(logTag, "Using dataset " + (ii+1) + " of " + dataSets.size() + ": " + fileName);
				setPointCloudAndLocalCRS(fileName);
				clipToSelection(this.params._pointCloudSelection);

				if(c != null)
				{
					Coord3dDouble coordinate = null;
					if(c != null)
						coordinate = Coord3dDouble.fromCoordinate(CRSTransform.transformCoordinate(c, relatedObjectCrs, DETECTOR_CRS));
					detector.detectTreeCharacteristics(coordinate, null, null, false, null, null, true, responseParameters);
				}
			}
			// Cancellation is checked only after all datasets are processed. On cancel the
			// collected trees are discarded and null is returned.
			if(monitorCancel())
			{
				closePointCloud();
				return null;
			}

			// Features are collected while the point cloud is still open; the monitor is finished
			// and the cloud closed afterwards.
			ArrayList<DetectedFeature> detectedFeatures = collectFeatures();
			finishTaskMonitorFinal();
			closePointCloud();
			return detectedFeatures;
		}
		else if(Strings.equals(detectionMode, automatedMode))
		{
			Message.print(logTag, "Starting automated detection of tree features.");
			// Automated results go to disk through saveResults, so an empty list, not null, is
			// returned on success.
			DetectorAutomated detector = new DetectorAutomated(this);
	        for(int ii=0;ii<dataSets.size();ii++)
	        {
				String fileName = dataSets.get(ii).getDataSetName();
				Message.print(logTag, "Point cloud file name: " + fileName);
		        setPointCloudAndLocalCRS(fileName);
		        detector.detectTrees();
	        }
			if(monitorCancel())
			{
				// On cancel the caller's response map is emptied so no partial values reach it.
				responseParameters.clear();
				closePointCloud();
				return null;
			}

	        saveResults(detectionMode);
			closePointCloud();
	        return new ArrayList<>();
		}

        // An unknown detection mode returns null after parameters have already been loaded.
        return null;
	}
	
	/**
	 * Detect features in the given data set.
	 */
	@Override
	public ArrayList<DetectedFeature> detectFeatures(String detectionMode,
			I_DataSet dataSet,
			Object relatedObject,
			String relatedObjectCrs,
			Map<String, Object> detectionParameters,
			Map<String, Object> responseParameters,
			ProgressMonitor progressMonitor) throws Exception
	{
		// Same flow as the multi-dataset variant, applied to a single dataset.
		reset();
		this._responseParameters = responseParameters;
		setProgressMonitor(progressMonitor);
		
		// A null dataset returns null before parameters are read.
		if(dataSet == null)
		{
			Message.print(logTag, "No dataset found.");
			return null;
		}

		Message.print(logTag, "Starting detection of tree feature in given location.");
		params.setDetectionParameters(detectionParameters);

		/** Semi-automated detection */
		if(Strings.equals(detectionMode, semiAutomatedMode))
		{
			Message.print(logTag, "Starting detection of tree feature in given location.");
			Coordinate c = (Coordinate)relatedObject;
			Detector detector = new Detector(this);
			String fileName = dataSet.getDataSetName();
			Message.print(logTag, "Using dataset: " + fileName);
			setPointCloudAndLocalCRS(fileName);
			clipToSelection(this.params._pointCloudSelection);

			if(c != null)
			{
				Coord3dDouble coordinate = null;
				if(c != null)
					coordinate = Coord3dDouble.fromCoordinate(CRSTransform.transformCoordinate(c, relatedObjectCrs, DETECTOR_CRS));
				detector.detectTreeCharacteristics(coordinate, null, null, false, null, null, true, responseParameters);
			}
			if(monitorCancel())
			{
				closePointCloud();
				return null;
			}

			ArrayList<DetectedFeature> detectedFeatures = collectFeatures();
			finishTaskMonitorFinal();
			closePointCloud();
			return detectedFeatures;
		}
		else if(Strings.equals(detectionMode, automatedMode))
		{
			Message.print(logTag, "Starting automated detection of tree features.");
			DetectorAutomated detector = new DetectorAutomated(this);
			String fileName = dataSet.getDataSetName();
			Message.print(logTag, "Point cloud file name: " + fileName);
			setPointCloudAndLocalCRS(fileName);
	        detector.detectTrees();
			if(monitorCancel())
			{
				responseParameters.clear();
				closePointCloud();
				return null;
			}

	        saveResults(detectionMode);
			closePointCloud();
	        return new ArrayList<>();
		}

        return null;
	}

	/**
	 * Detect objects in the given data sets and save the results.
	 */
	@Override
	public boolean detectObjects(String featureType,
			String detectionMode,
			ArrayList<I_DataSet> dataSets,
			Map<String, Object> detectionParameters,
			Map<String, Object> responseParameters,
			ProgressMonitor progressMonitor) throws Exception
	{
		Message.print(logTag, "Detect objects: start.");
		// An unsupported feature type or mode returns true without resetting state or touching the
		// monitor. True is returned on every path, including cancellation.
		if(!canDetectFeatures(featureType, detectionMode))
			return true;
		reset();
		setProgressMonitor(progressMonitor);
		params.setDetectionParameters(detectionParameters);
		_responseParameters = responseParameters;
		/** Semi-automated detection */
		if(Strings.equals(detectionMode, semiAutomatedMode))
		{
			// Here semi-automated detection calls the no-argument detectTreeCharacteristics for
			// each dataset, with no seed coordinate and no clipping.
			Detector detector = new Detector(this);
	        for(int ii=0;ii<dataSets.size();ii++)
	        {
		        setPointCloudAndLocalCRS(dataSets.get(ii).getDataSetName());
		        detector.detectTreeCharacteristics();
	        }
		}
		/** Automated detection */
		else if(Strings.equals(detectionMode, automatedMode))
		{
			Message.print(logTag, "Starting automated detection of tree features.");
			DetectorAutomated detector = new DetectorAutomated(this);
	        for(int ii=0;ii<dataSets.size();ii++)
	        {
				String fileName = dataSets.get(ii).getDataSetName();
				Message.print(logTag, "Point cloud file name: " + fileName);
		        setPointCloudAndLocalCRS(fileName);
		        detector.detectTrees();
	        }
			// The automated branch returns on cancel before the shared check below, so that check
			// in practice covers the semi-automated path, where the response map is also cleared.
			if(monitorCancel())
			{
				closePointCloud();
				return true;
			}
		}

		if(monitorCancel())
		{
			responseParameters.clear();
			closePointCloud();
			return true;
		}

        // Both modes save results, then the monitor is finished and the last opened cloud is
        // closed.
        saveResults(detectionMode);
		finishTaskMonitorFinal();

		closePointCloud();
		return true;
	}

	/**
	 * Create selection file for given parameters.
	 */
	@Override
	public boolean createSelectionFile(I_DataSet inputDataSet, File targetDir, SpatialBox bounds, 
			ViewDefinition view, Map<String, Object> detectionParameters, ProgressMonitor progressMonitor) throws Exception {
		// This detector creates no selection file; false is returned without using any argument.
		return false;
	}

	/**
	 * Clip ground with given parameters.
	 */
	@Override
	public boolean clearGround(File inputPointCloud, File targetDir,
			ViewDefinition view, Map<String, Object> detectionParameters, ProgressMonitor progressMonitor) throws Exception {
		// No ground clipping is done here; false is returned without using any argument.
		return false;
	}

	/**
	 * Display progressbar.
	 */
	@Override
	public boolean displayProgressbar() {
		// True tells the caller to show a progress bar while this detector runs.
		return true;
	}

	/**
	 * Returns no attachments.
	 */
	@Override
	public ArrayList<AttachmentObject> getAttachments(File targetPath) {
		// Returns null rather than an empty list.
		return null;
	}

	//------------  Static general detector info functions  ------------//   
	/**
	 * Attributes of the detected feature.
	 */
	@Override
	public AttributeDefinition[] getAttributeDefinitionList(int attributeSetIndex) {
		// The index is ignored; every attribute set index gets the same tree attribute list.
		return Tree.getAttributeDefinitionList();
	}

	/**
	 * Name of the feature detected by this detector.
	 */
	@Override
	public String getFeatureName() {
		// Localized through Settings, falling back to "Tree" when the key has no translation.
		return Settings.getLanguage("feature_detection.trees.feature_name", "Tree");
	}

	/**
	 * Names of the features detected by this detector.
	 */
	@Override
	public String getFeaturesName() {
		return Settings.getLanguage("feature_detection.trees.features_name", "Trees");
	}

	/**
	 * Feature type of the feature detected by this detector.
	 */
	@Override
	public String getFeatureType() {
		return DetectorManager.FEATURETYPE_TREE;
	}

	/**
	 * Each tree appends its own geometry to the caller's lists. DETECTOR_CRS is returned so the
	 * caller knows which CRS those geometries are in.
	 */
	@Override
	/**
	 * Get intermediate detection results.
	 */
	public String getIntermediateResults(
			ArrayList<DetectedFeature> features,
			ArrayList<SpatialInformationObject> objects,
			ArrayList<SpatialPoint> points,
			ArrayList<SpatialLine> lines,
			ArrayList<SpatialArea> areas)
	{
		for(Tree tree : detectedTrees)
			tree.getIntermediateResults(features, objects, points, lines, areas);
		return DETECTOR_CRS;
	}

	/**
	 * Name of the detector.
	 */
	@Override
	public String getName() {
		return Settings.getLanguage("feature_detection.trees.name", "Tree Detector");
	}

	/**
	 * Save detection results to a disk.
	 */
	private void saveResults(String detectionMode) throws Exception
	{
		Message.print(logTag, "Number of tree features detected: " + detectedTrees.size());
		Message.print(logTag, "Number of tree candidates detected: " + detectedCandidates.size());
		
		// The same model type name is used for both tree and candidate objects.
		String modelTypeName = DetectionFeature.MODEL_TYPE_ATTRIBUTES;
		String targetCRS = params._targetCRS;
		String extensionDir = params._extensionDir;
		// When test coordinates are set, CSV output is switched off for both projects below.
		Coordinate[] _testCoordinates = params._testCoordinates;

		// A cancelled run stops here, before any directory is created.
		if(monitorCancel())
			return;
		
		// Missing parent directories are created too; the result of mkdirs is not checked.
		File projectDir = new File(params._targetDirPath);
		if(!projectDir.exists())
			projectDir.mkdirs();
		
		/** Detected trees */
		Message.print(logTag, "Return objects by project. Project dir: " + projectDir.getAbsolutePath());
		Message.print(logTag, "Project location: " + projectDir.getAbsolutePath());
		AttributeSetDefinition attributeSetDefinition = MultisetWriteUtil.getProjectAttributeSetDefinition();
		// In semi-automated mode the attribute set is the "Attributes" set of the seed points
		// model when one exists. Otherwise the first tree adds its seed point attributes to the
		// default project set. Tree attributes are then added with a flag that is true in this
		// mode and false otherwise.
		if(Strings.equals(detectionMode, semiAutomatedMode))
		{
			if(seedPointsModel != null)
				attributeSetDefinition = seedPointsModel.getDefinition().findAttributeSet("Attributes").copy();
			else if(detectedTrees != null && !detectedTrees.isEmpty())
				detectedTrees.get(0).addSeedPointAttributes(attributeSetDefinition);
			
			Tree.getAttributes(attributeSetDefinition, true);
		}
		else
			Tree.getAttributes(attributeSetDefinition, false);
		// The model has a single attribute set and 3D coordinates.
		ModelDefinition modelDefinition = ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 1, 0, new AttributeSetDefinition[]{attributeSetDefinition});
		// Without a target CRS, output stays in the point cloud's CRS, matching the fallback in
		// collectFeatures.
		if(targetCRS == null)
			targetCRS = POINTCLOUD_CRS;
		DetectedProject project = new DetectedProject(modelDefinition, targetCRS);
		project.setExtensionDirectory(extensionDir);
		if(_testCoordinates == null)
			project.setCreateCsvOutput(true);
		else
			project.setCreateCsvOutput(false);
		// Progress is split evenly per tree: with 4 trees the step is 0.25, and progress is set to
		// 0, 0.25, 0.5 and 0.75 before each tree. With no trees the loop body never runs.
		double step = 1.0 / (1.0 * detectedTrees.size());
		for(int i=0;i<detectedTrees.size();i++)
		{
			// Cancelling stops adding trees, but the trees added so far are still written below.
			if(monitorCancel())
				break;
			updateMonitorTo(i*step);
			Tree tree = detectedTrees.get(i);
			// Each tree is converted from DETECTOR_CRS to the target CRS. Its expert attributes
			// are stored separately under its feature ID, with the flag false as used for trees.
			project.addObject(tree.getSpatialInformationObject(modelDefinition, modelTypeName, DETECTOR_CRS, targetCRS));
			
			ArrayList<DetectedSpatialAttribute> expertFeatures = new ArrayList<>();
			tree.getObjectAttributes(expertFeatures, DETECTOR_CRS, targetCRS);
			MultisetWriteAdvanced.addSpatialAttributesToProject(featureType, projectDir, false, tree.getFeatureID(), expertFeatures);
		}
		MultisetWriteAdvanced.addResultsToProjectDataSet(featureType, projectDir, false, project);
		
		/** Detected candidates */
		if(!detectedCandidates.isEmpty())
		{
			// Candidates get their own project, kept in DETECTOR_CRS rather than the target CRS,
			// and are written with the flag true.
			AttributeSetDefinition candidatesAttributeSetDefinition = MultisetWriteUtil.getProjectAttributeSetDefinition();
			TreeCandidate.getAttributes(candidatesAttributeSetDefinition);
			
			ModelDefinition candidatesModelDefinition = MultisetWriteUtil.getProjectModelDefinition(1, candidatesAttributeSetDefinition);
			DetectedProject candidateProject = new DetectedProject(candidatesModelDefinition, DETECTOR_CRS);
			candidateProject.setExtensionDirectory(extensionDir);
			if(_testCoordinates == null)
				candidateProject.setCreateCsvOutput(true);
			else
				candidateProject.setCreateCsvOutput(false);
			
			for(TreeCandidate candidate : detectedCandidates)
			{
				if(monitorCancel())
					break;
				candidateProject.addObject(candidate.getSpatialInformationObject(candidatesModelDefinition, modelTypeName));
			}
			MultisetWriteAdvanced.addResultsToProjectDataSet(featureType, projectDir, true, candidateProject);
		}
		
		// Any pending stop request is recorded and then cleared, so the file merges below are not
		// interrupted. It is restored at the end so the caller still sees the stop.
		ProgressMonitor progressMonitor = getProgressMonitor();
		boolean monitorStop = false;
		if(progressMonitor != null)
		{
			monitorStop = progressMonitor.shouldStop();
			progressMonitor.resetStop();
		}

		//merge selection files to a single file
		if(selectionFileNames != null && !selectionFileNames.isEmpty())
		{
			// All per-tree selection files are combined into the project's main selection file. A
			// failure is logged and does not stop the point cloud merge.
			File opcFile = MultisetWriteAdvanced.getProjectMainSelectionFile(projectDir, false);
			try {
				// Merges against the file of the point cloud opened last. A merge failure is
				// logged and the rest of the save continues.
				OPCFile.mergeSelectionFiles(pointCloud.getFileName(), selectionFileNames, opcFile.getAbsolutePath(), progressMonitor);
			} catch (Exception ex) {
				Message.print(logTag, "Merging selection files failed: " + ex.getMessage());
				ex.printStackTrace();
			}
		}
		//merge pointcloud files to a single file
		if(pointCloudFileNames != null && !pointCloudFileNames.isEmpty())
		{
			File opcFile = MultisetWriteAdvanced.getProjectMainPointCloudFile(projectDir, false);
			try {
				// All per-tree point cloud files are combined into the project's main point cloud
				// file, based on the last opened cloud. A failure is logged and the method still
				// finishes.
				FileUtils.mergePointCloudFiles(pointCloud.getFileName(), opcFile.getAbsolutePath(), pointCloudFileNames, progressMonitor);
			} catch (Exception ex) {
				Message.print(logTag, "Merging point cloud files failed: " + ex.getMessage());
				ex.printStackTrace();
			}
		}
		// monitorStop can only be true when a monitor exists, so requestStop is never called on
		// null.
		if(monitorStop)
			progressMonitor.requestStop();
	}

	/**
	 * Get detected features without saving results to the disk.
	 * @return
	 * @throws Exception 
	 */
	private ArrayList<DetectedFeature> collectFeatures() throws Exception
	{
		// Here this flag only decides whether a log message is printed.
		boolean getSelectedPointCloud = params._getSelection;
		String targetCRS = params._targetCRS;

		if(targetCRS == null)
			targetCRS = POINTCLOUD_CRS;

		ArrayList<DetectedFeature> detectedFeatures = new ArrayList<>();
		Message.print(logTag, "Number of tree features detected: " + detectedTrees.size());
		// With no trees, an empty list is returned and the response map is left untouched.
		if(detectedTrees.isEmpty())
			return detectedFeatures;

		if(!getSelectedPointCloud)
			Message.print(logTag, "Do not get tree selection by detection parameters.");
	
	    for(int i=0;i<detectedTrees.size();i++)
	       {
				Tree tree = detectedTrees.get(i);
				// Features are built in the point cloud CRS, while the diameters below use the
				// target CRS.
				DetectedFeature detectedFeature = tree.getFeature(DETECTOR_CRS, POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_DETECTOR);
				detectedFeatures.add(detectedFeature);
				
				//response parameters are filled only from the first tree
				if(tree.successfulDetection() && i == 0)
				{
					if(params._displayTreeHeight)
					{
						// Coordinates are wrapped with DETECTOR_CRS so the receiver knows which
						// CRS they are in.
						_responseParameters.put("top_coordinate", new CRSCoordinate(DETECTOR_CRS, tree.getTopCoordinate()));
						_responseParameters.put("bottom_coordinate", new CRSCoordinate(DETECTOR_CRS, tree.getBottomCoordinate()));
					}
					if(params._displayTreeDiameter)
						_responseParameters.put("top_diameter", tree.getCrownDiameter(DETECTOR_CRS, targetCRS));
					if(params._displayTrunkHeight)
					{
						_responseParameters.put("top_sub_coordinate", new CRSCoordinate(DETECTOR_CRS, tree.getTopCoordinateTrunk()));
						_responseParameters.put("bottom_sub_coordinate", new CRSCoordinate(DETECTOR_CRS, tree.getBottomCoordinateTrunk()));
					}
					if(params._displayTrunkDiameter)
						_responseParameters.put("bottom_diameter", tree.getTrunkDiameter(DETECTOR_CRS, targetCRS));
				}
	       }

		return detectedFeatures;
	}


	/**
	 * Get preference panel property parameters.
	 * @return
	 */
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel()
	{
		// The preference panel gets the measure-function property list, not the general one.
		return params.getDetectionPropertyListMeasureFunction();
	}
	
	/**
	 * Get parameters that can be set by user.
	 */
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return params.getDetectionPropertyList();
	}
	
	/** Test coordinate only for debugging. */
	protected Coord3dDouble getTestCoordinate() {
		// Only the first test coordinate is used, moved into DETECTOR_CRS. A transform failure is
		// printed and null is returned.
		if(params._testCoordinates == null)
			return null;
		try {
			return Coord3dDouble.fromCoordinate(CRSTransform.transformCoordinate(params._testCoordinates[0], params._testCoordinatesCRS, DETECTOR_CRS));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Response parameters. */
	private Map<String, Object> _responseParameters;

	/**
	 * Add response parameters.
	 * @param key
	 * @param value
	 */
	protected void addToResponseParameters(String key, String value)
	{
		// Calls made while no map is set are ignored. A repeated key overwrites the earlier value.
		if(_responseParameters == null)
			return;
		_responseParameters.put(key, value); 
	}	

	/**
	 * Test main function.
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception
	 {
		try {			
			// Initializes the runtime, registers the detector extension, opens a client and one
			// dataset, then prints the elapsed time in seconds (2500 ms prints 2.5). Any exception
			// exits with status 1.
			Start.init(new Arguments(args));
			long startTime = System.currentTimeMillis();

			//init detector extension
			new DetectorExtension().register();

			new TreeDetector();
			new TreeMap<>();
			new TreeMap<>();

  		    String testDataset = "D:\\DATA\\Optech\\Sample 1\\point_cloud.opc";
			I_OrbitClient orbit_client = OrbitClientFactory.create();
			orbit_client.open();

  		    I_DataSet orbitDataset = orbit_client.openDataSet(testDataset);
  		    ArrayList<I_DataSet> dataSets1 = new ArrayList<>();
  		    dataSets1.add(orbitDataset);

			long millis = System.currentTimeMillis() - startTime;
			double seconds = millis / 1000.0;
			System.out.println(" **** Execution time: " + seconds);
			Start.exit(0);
			
		} catch (Exception e) {
			e.printStackTrace();
			Start.exit(1);
		}
	 }
}
