package com.torvibex.app.ext.feature_detection.rutting;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.multiset.publics.MultisetWriteSimplified;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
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
 * The rutting detector extends a StandardDetector and defines all parameters,
 * attributes, etc. dedicated to rutting detection and grouping.
 */
public class RuttingDetector extends StandardDetector implements FeatureDetector
{
	protected static String MODULE = "RuttingDetector";

	/**
	 * Detection parameters.
	 */
	protected Params params = new Params();

	/**
	 * Trajectory and user's areas of interest, if any.
	 */
	protected TrajectoryReader trajectoryReader;
	private ArrayList<String> opsFilesCreated;
	private ArrayList<String> opaFilesCreated;
	private boolean useAreasOfInterest;

	
	/*******************************************************************************************	
	 * Read trajectory (and user's areas of interest, if any) in the work distance of trajectory.
	 */	
	private void readTrajectory() throws Exception
	{
		// Files created for an earlier data set are not merged again.
		opsFilesCreated = null;
		opaFilesCreated = null;
		// When no reader is returned, a message is printed and nothing is scanned.
		trajectoryReader = TrajectoryReader.getTrajectory(params._trajectoryPath, this);
		if (trajectoryReader == null) 
		{
			Message.print(MODULE, "No trajectory received.");
			return;
		}
		
		// Areas of interest are on only when a path is given. The flag picks both the scan here
		// and the output branch in writeResults.
		useAreasOfInterest = params._areasOfInterestPath != null;
			
		if (useAreasOfInterest)
			trajectoryReader.scanAreasOfInterest(pointCloud.getFileName(), params._areasOfInterestPath, this);
		else 
			trajectoryReader.scanTrajectory();
	}
	

	/*******************************************************************************************	
	 * Write results to disk file.
	 */	
	private void writeResults()
	{
		// Nothing to write without a trajectory reader.
		if (trajectoryReader == null) return;
		// Output directory.
		String targetDirectory = params._targetDirectory;
		String targetCRS       = params._targetCRS;
		String localCRS		   = params._extensionDir;
		
		ProgressMonitor tracker = getProgressMonitor();
		// A pending stop request is captured and cleared before writing, then raised again at the
		// end of this method so the caller still sees it.
		boolean stop = false;
		if (tracker != null)
		{
			stop = tracker.shouldStop();
			tracker.resetStop();
		}

		// Create the target directory if necessary.
		File tDir = new File(targetDirectory);
		if (!tDir.exists()) tDir.mkdirs();

		// Without a target CRS, output stays in the point cloud CRS.
		if (targetCRS == null) targetCRS = POINTCLOUD_CRS; // By default.
		if (!useAreasOfInterest) {
			ModelDefinition modelDef = RuttingCluster.getModel(DetectionFeature.MODEL_TYPE_ATTRIBUTES).getDefinition();
			DetectedProject dataSet = new DetectedProject(modelDef, targetCRS);
			dataSet.setExtensionDirectory(localCRS);

			List<RuttingCluster> clusters = trajectoryReader.getRuttingClusters();
			int nbFeat = 0;
			if (clusters != null && ! clusters.isEmpty())
			{
				for (RuttingCluster cluster : clusters)
				{
					// Cancelling returns at once. This skips the project write, the file merges,
					// the directory cleanup and the restoring of the stop request below.
					if (this.monitorCancel()) return;
					nbFeat++;//used per detection
					// Numbering starts at 1 in list order. The same number is the feature ID, the
					// object ID and the suffix of the cluster's selection file.
					cluster.setFeatureID(nbFeat);
					// This must run before getSpatialInformationObject, which reads the legend
					// values set here.
					cluster.setFeatureLegend(params._gridCellSize, DETECTOR_CRS);
					SpatialInformationObject obj3D = 
							cluster.getSpatialInformationObject(nbFeat, modelDef, DETECTOR_CRS, targetCRS);
					dataSet.addObject(obj3D);
							
					// Save an individual point selection file (.ops) per cluster, if requested.
					cluster.saveOPS(this, tracker);
				}

				Message.print(MODULE, "Number of rutting clusters detected: " + clusters.size());

				// To add ruttings detection as a part in an MIF file.
				MultisetWriteSimplified.addResultsToProjectDataSet(
						DetectorManager.FEATURETYPE_RUTTING, tDir, dataSet);
			}
		}
		else {
			List<RuttingArea> areas = trajectoryReader.getRuttingAreas();
			if (areas != null && ! areas.isEmpty()) 
			{
				// Every area is written with the model definitions of the first area.
				ModelDefinition modelDefObjects = areas.get(0).getModelPoints().getDefinition();
				ModelDefinition modelDefAreas = areas.get(0).getModelAreas().getDefinition();
				DetectedProject datasetObjects = new DetectedProject(modelDefObjects,targetCRS);
				datasetObjects.setExtensionDirectory(localCRS);
				DetectedProject datasetAreas = new DetectedProject(modelDefAreas,targetCRS);
				datasetAreas.setExtensionDirectory(localCRS);
				
				for (int a = 0; a < areas.size(); a++) 
				{
					if (this.monitorCancel()) return;
					RuttingArea area = areas.get(a);
					// Null areas still get an area record, but only other areas also get a point
					// object. The ID is the list index plus one, shared by both datasets.
					if (area.isNull()) {
						datasetAreas.addObject(area.getSpatialInformationObjectArea(a+1, modelDefAreas,DETECTOR_CRS, targetCRS));
					}
					else {
						datasetAreas.addObject(area.getSpatialInformationObjectArea(a+1, modelDefAreas,DETECTOR_CRS, targetCRS));
						datasetObjects.addObject(area.getSpatialInformationObjectPoint(a+1, modelDefObjects,DETECTOR_CRS, targetCRS));
					}
				}
				
				Message.print(MODULE, "Number of rutting areas scanned: " + areas.size());

				// To add ruttings detection as a part in an MIF file.
				MultisetWriteSimplified.addResultsToProjectDataSet(
						DetectorManager.FEATURETYPE_RUTTING, tDir, datasetObjects);

				// also add scanned areas to the project dataset
				File f = MultisetWriteSimplified.getProjectVectorFile(tDir,"rutting_per_area.ovf");
				// Scanned areas go to their own vector file. The detected objects go into the main
				// rutting part.
				Message.print(MODULE, "Printing area results to: "+f.getAbsolutePath());
				MultisetWriteSimplified.addVectorDataToProject(f, datasetAreas);
			}
			// Merge per area attribute files, if any
			if (params._saveOPAAllAreas && opaFilesCreated != null && ! opaFilesCreated.isEmpty()) 
			{
				Utils.cleanListOfFiles(opaFilesCreated);
				File f = MultisetWriteSimplified.getProjectMainAttributeFile(tDir);
				try {
					OPCFile.mergeAttributeFilesFloat4(pointCloud.getFileName(), opaFilesCreated, f.getAbsolutePath(), tracker);
					// Delete individual files, if not required.
					if (!params._saveOPAPerArea) Utils.deleteTemporaryFiles(opaFilesCreated);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Merge feature selection files, if any
		if (params._saveOPSRutting) 
		{
			if (opsFilesCreated != null && ! opsFilesCreated.isEmpty()) 
			{
				Utils.cleanListOfFiles(opsFilesCreated);
				File f = MultisetWriteSimplified.getProjectMainSelectionFile(tDir);
				try {
					OPCFile.mergeSelectionFiles(pointCloud.getFileName(), opsFilesCreated, f.getAbsolutePath(), tracker);
					// Delete individual files, if not required.
					if (!params._saveOPSPerArea && !params._saveOPSPerCluster) {
						Utils.deleteTemporaryFiles(opsFilesCreated);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// This removes directories left empty, for example when nothing was detected.
		Utils.deleteEmptyDirectories(tDir);
		if (stop && tracker != null) tracker.requestStop();
	}

	/**
	 * Add an OPS file to the global list of created filenames.
	 * 
	 * @param file		OPS filename.
	 */
	protected void addOPSFileCreated(String file) {
		// Created on first use, and cleared by readTrajectory for each data set.
		if (opsFilesCreated == null) opsFilesCreated = new ArrayList<String>();
		opsFilesCreated.add(file);
	}

	/**
	 * Add an OPA file to the global list of created filenames.
	 * 
	 * @param file		OPA filename.
	 */
	protected void addOPAFileCreated(String file) {
		// Created on first use, and cleared by readTrajectory for each data set.
		if (opaFilesCreated == null) opaFilesCreated = new ArrayList<String>();
		opaFilesCreated.add(file);
	}

	/*******************************************************************************************	
	 * This "detector" is only for rutting detection!
	 */
	public boolean canDetectFeatures(String featureType, String detectionMethod)
	{
		// A null featureType throws here. A null detectionMethod simply gives false.
		if (!featureType.equals(DetectorManager.FEATURETYPE_RUTTING)) return false;
		if (!"rutting".equals(detectionMethod)) return false;
		return true;
	}
	
	/*******************************************************************************************	
	 * Reset the parameters, the trajectory reader and the point cloud.
	 */
	private void	resetState()
	{
		// Only params, the trajectory reader and the point cloud are reset. The created-file lists
		// and useAreasOfInterest keep their values.
		params = new Params();
		trajectoryReader = null;
		pointCloud = null;
	}

	/*******************************************************************************************
	 * Detect features from a detection layer and from a point cloud, with the appropriate process algorithm,
	 * for a set of data sets.
	 *
	 * @param featureType         The feature type, for instance "rutting".
	 * @param detectionMethod     The detection method: "rutting".
	 * @param DS                  The data sets (point clouds) to process.
	 * @param object              Not used.
	 * @param localCRS            Not used.
	 * @param parameters          A set of parameters for the feature detection method, especially
	 *                            user parameters to enhance detection.
	 * @param extraParameters     Extra parameters, provided in a map.
	 * @param tracker             An optional progress monitoring interface, for this time-consuming process.
	 * @return 				      An empty list; null if no dataset was given or the feature type or method is incorrect.
	 * @throws Exception
	 */
	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectionMethod, ArrayList<I_DataSet> DS, 
			Object object, String localCRS, Map<String, Object> parameters, Map<String, Object> extraParameters, ProgressMonitor tracker)
					throws Exception
	{
		// Null means rejected input. A successful run returns an empty list.
		if (DS == null || DS.size() == 0)
		{
			Message.print(MODULE, "No dataset found.");
			return null;
		}
		
		if (!canDetectFeatures(featureType, detectionMethod))
		{
			Message.print(MODULE, "Incorrect feature or detection method.");
			return null;
		}
		
		// State is reset before parameters are read. Parameters are set before the loop because
		// readTrajectory and writeResults read paths and flags from params.
		resetState();
		setProgressMonitor(tracker);
		params.setDetectionParameters(parameters);
	
		try
		{
			// Every data set uses the same parameters and target directory.
			for (int i = 0; i < DS.size(); i++)
			{
				// Set the current loaded point cloud (and the CRS) for this set of files.
				setPointCloudAndLocalCRS(DS.get(i).getDataSetName());
			
				// readTrajectory must run before writeResults, which reads the trajectory reader and
				// the area flag it sets.
				readTrajectory();
				writeResults();
			}

			finishTaskMonitorFinal();
		}
		finally
		{
			closePointCloud();
		}

		// Results go to disk only. The returned list is always empty, while null signals rejected
		// input.
		return new ArrayList<DetectedFeature>();
	}	
	
	/*******************************************************************************************
	 * Detect features from a detection layer and from a point cloud, with the appropriate process algorithm.
	 * Same as previous one, but for a single data set.
	 *
	 * @param featureType         The feature type, for instance "rutting".
	 * @param DS                  The data set (point cloud) to process.
	 * @param object              Not used.
	 * @param detectionMethod     The detection method: "rutting".
	 * @param parameters          A set of parameters for the feature detection method, especially
	 *                            user parameters to enhance detection.
	 * @param extraParameters     Extra parameters, provided in a map.
	 * @param tracker             An optional progress monitoring interface, for this time-consuming process.
	 * @return 				      An empty list; null if no dataset was given.
	 * @throws Exception
	 */
	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet DS, 
			Object object, String detectionMethod, Map<String, Object> parameters, Map<String, Object> extraParameters, ProgressMonitor tracker)
					throws Exception
					{
		if (DS == null)
		{
			Message.print(MODULE, "No dataset found.");
			return null;
		}
		
		resetState();
		setProgressMonitor(tracker);
		params.setDetectionParameters(parameters);

		// Set the current loaded point cloud (and the CRS) for this set of files.
		setPointCloudAndLocalCRS(DS.getDataSetName());
	
		try
		{
			readTrajectory();
			writeResults();
			finishTaskMonitorFinal();
		}
		finally
		{
			closePointCloud();
		}

		return new ArrayList<DetectedFeature>();
	}
	
	/*******************************************************************************************
	 * Return the attribute definition list, of one model.
	 *
	 * param i  Index of model.
	 * @return  The attribute definition.
	 */
	public AttributeDefinition[] getAttributeDefinitionList(int i)
	{
		// The index is ignored. Every model gets the cluster attribute list.
		return RuttingCluster.getAttributeDefinitionList();
	}
	
	/*******************************************************************************************
	 * Return the feature type detected by this detector.
	 * 
	 * @return Feature type ("rutting").
	 */
	@Override
	public String getFeatureType()
	{
		return DetectorManager.FEATURETYPE_RUTTING;
	}
	
	/*******************************************************************************************
	 * Extract objects (points, lines, areas) of interest and 3D models and return
	 * their CRS.
	 */	
	@Override
	public String getIntermediateResults(ArrayList<DetectedFeature> model, 
			ArrayList<SpatialInformationObject> obj3D, 
			ArrayList<SpatialPoint> point, ArrayList<SpatialLine> line, ArrayList<SpatialArea> area)
	{		
		// There is no reader before the first detection.
		if (trajectoryReader == null) return null;
		try
		{
			// Extract 3D models/feature objects (cells, and clusters of feature cells).
			trajectoryReader.getIntermediateResults(model, obj3D, point, line, area);
		} 
		catch (Exception e)
		{
			// Exceptions are printed, the lists may be partly filled, and the CRS is still
			// returned.
			e.printStackTrace();
		}
		
		// Return the detector CRS.
		return DETECTOR_CRS;
	}
	
	/*******************************************************************************************
	 * Return true, to display a progress bar during the detection process.
	 * 
	 * @return True, to display a progress bar.
	 */
	public boolean displayProgressbar()
	{
		return true;
	}
	
	/*******************************************************************************************
	 * Return the detector name, for menus and dialog boxes:
	 * "Rutting Detection."
	 * 
	 * @return The detector name.
	 */
	@Override
	public String getName()
	{
		return Settings.getLanguage("feature_detection.rutting.name","Rutting Detection");
	}
	
	/*******************************************************************************************
	 * Return the feature name, for menus and dialog boxes:
	 * "Rutting."
	 * 
	 * @return The feature name.
	 */
	@Override
	public String getFeatureName()
	{
		return Settings.getLanguage("feature_detection.rutting.feature_name","Rutting");
	}
	
	/*******************************************************************************************
	 * Return the plural form, for the feature name, for menus and dialog boxes:
	 * "Ruttings."
	 * 
	 * @return The plural form.
	 */
	@Override
	public String getFeaturesName()
	{
		return Settings.getLanguage("feature_detection.rutting.features_name","Ruttings");
	}

	
	/**
	 * Return a list of AttachmentObjects for rutting feature detection.
	 * No attachments are provided for this detector.
	 * 
	 * @return Always null.
	 */
	@Override
	public ArrayList<AttachmentObject> getAttachments(File file) {
		// Returns null, not an empty list.
		return null;
	}
	
	/*******************************************************************************************
	 * Detect objects (features) from a detection layer and from a point cloud files,
	 * and save the results, for an MIF layer, within the MIF directory: 
	 *     in OVF (vector file), related to any objects to display on the road network,
	 *     and .ops on 3D vector data for a more precise display of 3D vector data to the user.
	 *
	 * @param featureType         The feature type, for instance "rutting".
	 * @param detectionMethod     The detection method: "rutting".
	 * @param DS                  The data sets (point clouds) to process.
	 * @param parameters          A set of parameters for the feature detection method, especially
	 *                            user parameters to enhance detection.
	 * @param extraParameters     Extra parameters, provided in a mapping.
	 * @param tracker         	  An optional progress monitoring interface, for this time-consuming process.
	 * @return                    Always true.
	 */
	@Override
	public boolean detectObjects(String featureType, String detectionMethod, 
			ArrayList<I_DataSet> DS, Map<String, Object> 
			parameters, Map<String, Object> extraParameters, ProgressMonitor tracker) throws Exception {
		if (DS == null || DS.size() == 0) {
			Message.print(MODULE, "No dataset found.");
			// True is returned even when nothing was processed.
			return true;
		}
		
		if (!canDetectFeatures(featureType, detectionMethod)) {
			Message.print(MODULE, "Incorrect feature or detection method.");
			return true;
		}

		resetState();
		setProgressMonitor(tracker);
		params.setDetectionParameters(parameters);
		
		// Read trajectory for each file (TLS session)
		for (int i = 0; i < DS.size(); i++)
		{
			// Set the current loaded point cloud (and the CRS) for this set of files.
			setPointCloudAndLocalCRS(DS.get(i).getDataSetName());
		
			readTrajectory();
			writeResults();
		}
		
		finishTaskMonitorFinal();

		closePointCloud();
		return true;

	}
	
	
	/*******************************************************************************************
	 * Create a selection file, for elements in a point cloud, according to specific filters.
	 *
	 * @param pDS        The point cloud data set.
	 * @param fileName   The output OPS (point cloud selection) file.
	 * @param bounds     A box bound, to limit the filtering to the enclosed points.
	 * @param viewDef    Graphical parameters of the view, which defines the point cloud filters, as command names.
	 * @param parameters Additional detection parameters.
	 * @param tracker    A progress tracker.
	 * @return           Always false: no selection file is created.
	 */
	@Override
	public boolean createSelectionFile(I_DataSet pDS, File fileName, SpatialBox bounds, 
			ViewDefinition viewDef, Map<String, Object> parameters, ProgressMonitor tracker) throws Exception
	{
		// No standard selection of elements in a point cloud.
		return false;
	}


	/*******************************************************************************************
	 * Transform the current point cloud into a new point cloud, without ground.
	 *
	 * @param srcFile		   The input pointcloud path.
	 * @param dstFile    	   The output pointcloud.
	 * @param viewDef 	 	   Graphical parameters of the view, which defines the point cloud filters, as command names.
	 * @param parameters	   Additional detection parameters.
	 * @param monitor 		   A progress tracker.
	 * @return boolean         True, if the pointcloud without ground was created, false otherwise.
	 */
	@Override
	public boolean clearGround(File srcFile, File dstFile, ViewDefinition viewDef, Map<String, Object> parameters, ProgressMonitor monitor) throws Exception {
		// Empty implementation: no clearing ground for rutting detection.
		return false;
	}
	
    /*******************************************************************************************
	 * Return the detection property list (for Orbit preference panel).
	 *
	 * @return Definitions for detection properties.
	 */
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel()
	{
		return params.getDetectionPropertyListMeasureFunction();
	}

    /*******************************************************************************************
	 * Return the detection property list.
	 *
	 * @return Definitions for detection properties.
	 */
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList()
	{
		return params.getDetectionPropertyList();
	}
	
	/*******************************************************************************************
	 * Static and test entry.
	 * 
	 * @param argArray   Execution arguments.
	 */
	public static void main(String[] argArray) throws Exception
	{
		try
		{
			// Start time in milliseconds, turned into elapsed time after detection.
			long msg = System.currentTimeMillis();
			Arguments args = new Arguments(argArray);
			Start.init(args);

			String filePath = "D:\\DATA\\sample_trackB\\pointcloud\\point_cloud.opc";
			I_OrbitClient client = OrbitClientFactory.create();
			client.open();
			I_DataSet pointCloud = client.openDataSet(filePath);

			ArrayList<I_DataSet> als = new ArrayList<I_DataSet>();
			als.add(pointCloud);

			Map<String, Object> params = new TreeMap<String, Object>();
			params.put(ParamsDefinition.TRAJECTORY_PATH, "D:\\DATA\\sample_trackB\\pointcloud\\point_cloud.rutting\\project_06\\traject\\path.ovf");
			params.put(ParamsDefinition.MARGIN_LEFT_MAX, 2.0);
			params.put(ParamsDefinition.MARGIN_RIGHT_MAX, 2.0);
			params.put(ParamsDefinition.TARGET_DIRECTORY,"D:\\DEV\\25 rutting\\4.0\\sample\\project6_2");

			RuttingDetector detector = new RuttingDetector();
			// The progress tracker is null here, and writeResults checks for a null tracker before
			// using it.
			detector.detectObjects(DetectorManager.FEATURETYPE_RUTTING, "rutting", als, params, null, null);

			msg = System.currentTimeMillis() - msg;
			Message.print(MODULE, " _______ Execution time: " + ((double) msg / 1000.0) + " sec.");
			Start.exit(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Start.exit(1);
		}
	}
}
