package com.torvibex.app.ext.feature_detection.pole_attachments;

import com.torvibex.app.ext.feature_detection.cables.Cable;
import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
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
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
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
import java.util.TreeMap;

public class AttachmentsDetector extends StandardDetector implements FeatureDetector
{
	static String logTag = "PoleAttachmentsDetector";
	
	/** The default parameters to run a detection */
	protected Params params;
	
	/** The model to be used to construct the outputs */
	protected Model polesModel;
	
	/** The parameters received to run a detection */
	protected Map<String, Object> requestParameters;
	
	/** The parameters to be given as output */
	protected Map<String, Object> responseParameters;
	
	/** The detection method requested, for example "semi_automated" */
	protected String detectionMethod;
	
	/** The poles received */
	protected List<PoleObject> receivedPoles;
	
	/** The attachments detected */
	protected List<Attachment> detectedAttachments;
	
	/** The features to return as a result of a detection */
	private ArrayList<DetectedFeature> detectedFeatures;
	
	private Detector detector;
	
	public AttachmentsDetector()
	{
		this.params = new Params();
	}
	
	private void reset()
	{
		this.params = new Params();
		this.requestParameters = new HashMap<String, Object>();
		this.receivedPoles = new ArrayList<PoleObject>();
		this.detectedFeatures = null;
		this.detectedAttachments = null;
	}
	
	/**
	 * Run a detection based on the test pole received
	 * @param testCoordinate
	 * @param parameters
	 */
	private void runDetector(Coord3dDouble testCoordinate, Map<String, Object> parameters)
	{
		// A new Detector is created for every run, so intermediate results always come from the
		// latest detection.
		this.detector = new Detector(this);
		this.detector.detectAttachments(testCoordinate, parameters);
	}
	
	/**
	 * Add the detected attachments to the main list
	 * @param attachments
	 */
	protected void addAttachmentsDetected(List<Attachment> attachments)
	{
		// Attachments are appended, so detections over several point clouds add to the same list.
		if(this.detectedAttachments == null)
			this.detectedAttachments = new ArrayList<Attachment>();
		
		this.detectedAttachments.addAll(attachments);
	}
	
	/**
	 * Get the point cloud points within a distance of a given coordinate
	 * @param coordinate
	 * @param distance
	 * @return
	 */
	protected List<Coord3dDouble> getSearchCoordinates(Coord3dDouble coordinate, double distance)
	{
		// The box limits the search in height as well; the loop below only trims points by
		// horizontal distance, so points in the box corners beyond the radius are dropped.
		SpatialBounds bounds = SpatialBounds.fromCoordinate(coordinate, distance, distance, distance);
		List<Coord3dDouble> points = Utils.getPoints(this, bounds);
		// Returns null when the box holds no points at all, but an empty list when points exist
		// and none lies within the horizontal radius.
		if(points == null || points.isEmpty()) return null;
		List<Coord3dDouble> coords = new ArrayList<Coord3dDouble>();
		for(Coord3dDouble p : points)
			if(CoordinateUtils.distance2D(coordinate, p) <= distance)
				coords.add(p);
		
		return coords;
	}
	
	/**
	 * If the parameters "getPointCloud", "getSelection" were set
	 * this is the place to find who generate the outputs for each feature
	 * @param modelType 
	 */
	private void saveResults(String modelType)
	{
		// The output flags are read once from the parameters set for this request.
		boolean printPole = params._printPole;
		boolean printAttachments = params._printAttachments;
		boolean getSelection = params._getSelection;
		boolean getPointCloud = params._getPointCloud;
		String targetSelection = params._targetSelection;
		
		// Without received poles there is nothing to save, and the feature list is left as it was.
		if(this.receivedPoles == null || this.receivedPoles.isEmpty()) return;
		
		if(this.detectedFeatures == null)
			this.detectedFeatures = new ArrayList<DetectedFeature>();
		
		Message.print(logTag, "Save selection per feature: " + getSelection + "; Save point cloud per feature: " + getPointCloud);
		
		if(targetSelection == null)
			Message.print(logTag, "No selection or point cloud file will be created because target selection file is null.");
		
		for(PoleObject pole : this.receivedPoles)
		{
			if(printPole)
				detectedFeatures.add(pole.getFeature(this.polesModel, DETECTOR_CRS, POINTCLOUD_CRS, modelType));
			
			if(printAttachments && pole.getNumberOfAttachments() > 0)
			{
				List<DetectedFeature> attFeatures = pole.getAttachmentFeatures(DETECTOR_CRS, POINTCLOUD_CRS, modelType);
				detectedFeatures.addAll(attFeatures);
			}
			
			// Without a target selection the features are still collected above; only the per-pole
			// selection and point cloud files are skipped.
			if(targetSelection == null)
				continue;
			
			// The selection is written when either flag is set, because the point cloud output is
			// converted from that selection file.
			if(getSelection || getPointCloud)
			{
				Message.print(logTag, "Creating selection file: " + targetSelection);
				pole.getSelection(targetSelection, pointCloud.getFileName(), this.detector);
			}
			
			// The point cloud file is built from the selection file, so this check also covers a
			// selection that was never written. The output name swaps the last extension, e.g.
			// "out/pole.ops" becomes "out/pole.opc".
			if(getPointCloud)
			{
				File selection = new File(targetSelection);
				if(selection.exists())
				{
					int pos = targetSelection.lastIndexOf(".");
					String targetOPC = (pos < 0 ? targetSelection : targetSelection.substring(0, pos)) + ".opc";
					boolean created = false;
					try {
						FileUtils.createOPCfromOPS(pointCloud.getFileName(), targetSelection, targetOPC, null, getProgressMonitor());
						created = true;
					} catch (Exception e) {e.printStackTrace();}
					
					// The selection file is only an intermediate here when the selection itself
					// was not requested, so it is removed after conversion.
					if(!getSelection && created)
						FileUtils.deleteFile(targetSelection);
				}
			}
		}
	}
	
	/**
	 * Get the features detected to add to the output
	 * @return
	 */
	private ArrayList<DetectedFeature> getDetectedFeatures()
	{
		// Callers get an empty list rather than null when nothing was detected.
		if(this.detectedFeatures == null)
			return new ArrayList<DetectedFeature>();
				
		Message.print(logTag, "Number of features to return: " + this.detectedFeatures.size());
		
		return this.detectedFeatures;
	}
	
	/**
	 * Write the local files with the pole and attachment features
	 */
	private void writeOutputFiles()
	{
		if(params._targetDirPath == null)
		{
			Message.print(logTag, "No target directory received, no files saved.");
			return;
		}
		
		// Nothing is written when no features were collected, even though the pole file below is
		// built from the received poles.
		if(detectedFeatures == null || detectedFeatures.isEmpty())
			return;
		
		Model model = PoleObject.getModel(this.polesModel, DetectionFeature.MODEL_TYPE_ATTRIBUTES);
		
		String filePath = params._targetDirPath + "/" + params._detectedFeaturesFilePath;
		
		// Pole features are built again with the attributes model, because the features collected
		// for the response use the detector model type.
		List<DetectedFeature> poleFeatures = new ArrayList<DetectedFeature>();
		System.out.println(" ********** received poles = "+receivedPoles.size());
		for(PoleObject pole : receivedPoles)
			poleFeatures.add( pole.getFeature(model, DETECTOR_CRS, POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_ATTRIBUTES) );
		
		FileUtils.printFeatures(poleFeatures, model, filePath, POINTCLOUD_CRS, null);
		
		if(detectedAttachments == null || detectedAttachments.isEmpty())
			return;
		
		String modelType = DetectionFeature.MODEL_TYPE_ATTRIBUTES;
		
		String dirPath = params._targetDirPath + "/" + params._attachmentsPerPoleDirPath;
		Utils.checkIfResultsDirIsCreated(dirPath);
		
		// The attachments file sits in a subfolder of the target directory and is named by the
		// configured file name. getAttachments reads back this same layout.
		filePath = dirPath + "/" + params._attachmentsFileExtension;
		Model attachmentsModel = Attachment.getModel(modelType);
		FileUtils.printFeatures(getFeatures(detectedAttachments, modelType), attachmentsModel, filePath, POINTCLOUD_CRS, null);
		
		List<Attachment> cables = new ArrayList<Attachment>();
		for(Attachment att : detectedAttachments)
			if(att.isType(Cable.getFeatureType()))
				cables.add(att);
		
		// The cables file is only written when at least one attachment has the cable feature type.
		if(cables.isEmpty()) return;
		
		filePath = dirPath + "/" + params._cableAttachmentsFileExtension;
		Model cableModel = Attachment.getModelForCables(modelType);
		FileUtils.printFeatures(getCableFeatures(cables, modelType), cableModel, filePath, POINTCLOUD_CRS, null);
	}
	
	/**
	 * Terminate the detection including the coordinates of the generated elements	 
	 */
	private void putPoleCoordinates()
	{
		boolean createGroundInPointCloudCRS  = params._printPoleGround;
		boolean createTopInPointCloudCRS     = params._printPoleTop;

		// Ground and top coordinates are only returned for the semi-automated method.
		if(!Strings.equals("semi_automated", this.detectionMethod))
			return;
		
		if(this.responseParameters == null)
			return;
		
		if(this.receivedPoles == null || this.receivedPoles.isEmpty())
			return;
		
		// Only the first received pole supplies the coordinates returned to the caller.
		PoleObject pole = this.receivedPoles.get(0);
		/* 
		 * Set top coordinate in point cloud CRS
		 */
		if(createTopInPointCloudCRS && pole.getTopCoordinate() != null)
		{
			CRSCoordinate coordinate = pole.getTopCoordinate();
			CRSCoordinate copyCoordinate = coordinate.transformTo(POINTCLOUD_CRS);
			// The coordinate is transformed into the point cloud CRS before it is stored, so
			// callers get it in the same CRS as the dataset.
			this.responseParameters.put("top_coordinate", copyCoordinate);
		}
		
		/* 
		 * Set ground coordinate in point cloud CRS
		 */
		if(createGroundInPointCloudCRS && pole.getBottomCoordinate() != null)
		{
			CRSCoordinate coordinate = pole.getBottomCoordinate();
			CRSCoordinate copyCoordinate = coordinate.transformTo(POINTCLOUD_CRS);
			this.responseParameters.put("bottom_coordinate", copyCoordinate);
		}
	}
	
	/**
	 * Get the list of features to return from a list of attachments
	 * @param attachments
	 * @return
	 */
	protected List<DetectedFeature> getFeatures(List<Attachment> attachments, String modelType)
	{
		if(attachments == null || attachments.isEmpty())
		{
			Message.print(logTag, "No attachments to the pole found.");
			return new ArrayList<DetectedFeature>();
		}
		
		List<DetectedFeature> features = new ArrayList<DetectedFeature>();
		for(Attachment att : attachments)
			features.add(att.getFeature(DETECTOR_CRS, POINTCLOUD_CRS, modelType));
		
		return features;
	}
	
	/**
	 * Get the features to return with the model used to print the cables
	 * @param attachments
	 * @return
	 */
	protected List<DetectedFeature> getCableFeatures(List<Attachment> attachments, String modelType)
	{
		if(attachments == null || attachments.isEmpty())
			return new ArrayList<DetectedFeature>();
		
		List<DetectedFeature> features = new ArrayList<DetectedFeature>();
		for(Attachment att : attachments)
			features.add(att.getCableFeature(DETECTOR_CRS, POINTCLOUD_CRS, modelType));
		
		return features;
	}

	/**
	 * Check if the extension can process a detection
	 * @param feature
	 * @param detectionMethod 
	 */
	public boolean canDetectFeatures(String feature, String detectionMethod)
	{
		// Only pole attachments with the semi-automated method are accepted; any other feature
		// type or method is refused.
		if(!Strings.equals(DetectorManager.FEATURETYPE_POLE_ATTACHMENT, feature)) return false;
		
		if(Strings.equals("semi_automated", detectionMethod))
			return true;
		
		return false;
	}
	
	/**
	 * Generate a detection (Bulk)
	 * 
	 * @param feature
	 * @param detectionMethod 
	 * @param pointClouds A list with the information related to the point clouds available
	 * @param testPole The pole coordinate received as a test, used to analyze the resulting parameters
	 * @param sourceCRS The coordinate reference system of the test pole received
	 * @param inputParameters The parameters by value received from the user
	 * @param outputParameters The parameters generated by the extension, for example, ground coordinates
	 * @param monitor A progress monitor to show the status of the detection
	 * @return A list with the features extracted during a detection.
	 */
	public ArrayList<DetectedFeature> detectFeatures(String feature, String detectionMethod,
					ArrayList<I_DataSet> pointClouds,
					Object testPole,
					String sourceCRS,
					Map<String, Object> inputParameters, 
					Map<String, Object> outputParameters, 
					ProgressMonitor monitor) throws Exception
	{	
		reset();
		setProgressMonitor(monitor);
		this.requestParameters = inputParameters;
		this.responseParameters = outputParameters;
		this.detectionMethod = detectionMethod;
		
		// A missing or empty list of point clouds returns null, not an empty list, so callers can
		// tell the two cases apart.
		if(pointClouds == null || pointClouds.size() == 0)
		{
			Message.print(logTag, "No dataset found.");
			return null;
		}
		
		// Parameters are applied after reset, so each request starts from the default values.
		params.setDetectionParameters(inputParameters);
		
		/** Get the test pole, if any was received */
		Coord3dDouble testCoordinate = null;
		// A test pole that is not a Coord3dDouble throws on the cast and is treated as if no test
		// pole was received.
		try {
			testCoordinate = (Coord3dDouble) testPole;
		} catch (Exception e) { testCoordinate = null; }
		
		if(testCoordinate == null) Message.print(logTag, "No test pole received.");
		else Message.print(logTag, "Test pole received.");
		
		for(int i = 0; i < pointClouds.size(); i++)
		{
			setPointCloudAndLocalCRS(pointClouds.get(i).getDataSetName());
			
			clipToSelection(params._pointCloudSelection);
			
			// The test coordinate is transformed again for each point cloud, after that point
			// cloud and its local CRS have been set.
			Coord3dDouble testLocalCoordinate = null;
			if(testCoordinate != null)
				testLocalCoordinate = CRSTransform.transformCoordinate(testCoordinate, sourceCRS, DETECTOR_CRS);
			
			runDetector(testLocalCoordinate, outputParameters);
			
			putPoleCoordinates();
			
			// Returned features use the detector model type, while the files written later use the
			// attributes model type.
			saveResults(DetectionFeature.MODEL_TYPE_DETECTOR);
		}
		
		// A cancelled run returns null and writes no output files.
		if(monitorCancel()) return null;
		
		writeOutputFiles();
		
		ArrayList<DetectedFeature> features = getDetectedFeatures();
		
		finishTaskMonitorFinal();
		closePointCloud();
		
		return features;
	}
	
	@Override
	public ArrayList<DetectedFeature> detectFeatures(String detectionMethod, I_DataSet pointCloud, Object testPole, String sourceCRS,
			Map<String, Object> inputParameters, 
			Map<String, Object> outputParameters, 
			ProgressMonitor monitor) throws Exception {
		
		reset();
		setProgressMonitor(monitor);
		this.requestParameters = inputParameters;
		this.responseParameters = outputParameters;
		this.detectionMethod = detectionMethod;
		
		// A null dataset returns null, the same as an empty list in the bulk method.
		if(pointCloud == null)
		{
			Message.print(logTag, "No dataset found.");
			return null;
		}
		
		params.setDetectionParameters(inputParameters);
		
		/** Get the test pole, if any was received */
		Coord3dDouble testCoordinate = null;
		try {
			testCoordinate = (Coord3dDouble) testPole;
		} catch (Exception e) { testCoordinate = null; }
		
		if(testCoordinate == null) Message.print(logTag, "No test pole received.");
		else Message.print(logTag, "Test pole received.");
		
		// The point cloud and its CRS must be set before the test coordinate is transformed into
		// the detector CRS.
		setPointCloudAndLocalCRS(pointCloud.getDataSetName());
		clipToSelection(params._pointCloudSelection);
		
		Coord3dDouble testLocalCoordinate = null;
		if(testCoordinate != null)
			testLocalCoordinate = CRSTransform.transformCoordinate(testCoordinate, sourceCRS, DETECTOR_CRS);
		
		runDetector(testLocalCoordinate, outputParameters);
		
		putPoleCoordinates();
		
		saveResults(DetectionFeature.MODEL_TYPE_DETECTOR);
		
		if(monitorCancel()) return null;
		
		writeOutputFiles();
		
		ArrayList<DetectedFeature> features = getDetectedFeatures();
		
		finishTaskMonitorFinal();
		closePointCloud();
		
		return features;
	}

	/**
	 * Display the task monitor
	 */
	public boolean displayProgressbar()
	{
		return true;
	}
	
	/**
	 * Get the attribute definitions of the poles and their attachments
	 * @param polesModel1
	 * @return
	 */
	public AttributeDefinition[] getAttributeDefinitionList(int polesModel1)
	{
		List<AttributeDefinition> list = new ArrayList<AttributeDefinition>();
		// Pole attribute definitions come first, followed by the attachment definitions.
		for(AttributeDefinition def : PoleObject.getAttributesToAdd())
			list.add(def);
		
		for(AttributeDefinition def : Attachment.getAttributeDefinitionList())
			list.add(def);
		
		return list.toArray(new AttributeDefinition[list.size()]);
	}

	/**
	 * Get the feature type of this detector
	 */
	public String getFeatureType()
	{
		return DetectorManager.FEATURETYPE_POLE_ATTACHMENT;
	}

	/**
	 * Get temporal results from the detection
	 */
	public String getIntermediateResults(ArrayList<DetectedFeature> detectedFeatures2,
                    ArrayList<SpatialInformationObject> results, ArrayList<SpatialPoint> geopics,
                    ArrayList<SpatialLine> geolines, ArrayList<SpatialArea> geotraces)
	{
		// Before any detection has run, the lists passed in are left unchanged. The returned CRS
		// tells the caller which CRS the results are in.
		if(this.detector != null)
			this.detector.getIntermediateResults(detectedFeatures2, results, geopics, geolines, geotraces);
		
		return DETECTOR_CRS;
	}

	/**
	 * The name of the detector
	 */
	public String getName()
	{
		return Settings.getLanguage("feature_detection.pole_attachment.name", "Pole Attachments Detector");
	}
	
	/**
	 * The name of the extracted feature
	 */
	public String getFeatureName()
	{
		return Settings.getLanguage("feature_detection.pole_attachment.feature_name", "Pole Attachment");
	}
	
	/**
	 * The name of the extracted features
	 */
	public String getFeaturesName()
	{
		return Settings.getLanguage("feature_detection.pole_attachment.features_name", "Pole Attachments");
	}
	
	/**
	 * Get the Attachments contained in a dir
	 * @param poleDir
	 * @return
	 */
	public ArrayList<AttachmentObject> getAttachments(File poleDir)
	{
		ArrayList<AttachmentObject> attachments = new ArrayList<AttachmentObject>();
		// Each missing level (pole folder, attachments folder, attachments file) gives an empty
		// list instead of null.
		if(poleDir == null || !poleDir.exists()) return attachments;
		File dir = new File(poleDir, params._attachmentsPerPoleDirPath);
		if(!dir.exists()) return attachments;
		File ext = new File(dir, params._attachmentsFileExtension);
		if(!ext.exists()) return attachments;
		
		Message.print(logTag, "Get attachments from " + poleDir.getAbsolutePath());
		attachments = Utils.getAttachmentsFromFile(ext.getAbsolutePath());
		return attachments;
	}
	
	@Override
	public boolean detectObjects(String featureType, String detectionMethod, ArrayList<I_DataSet> pointCloud, Map<String, Object> inputParameters,
			Map<String, Object> outputParameters, ProgressMonitor monitor) throws Exception {
		return false;
	}

	public boolean createSelectionFile(I_DataSet pointCloud, File pole, SpatialBox selection, ViewDefinition view,
			Map<String, Object> parameters, ProgressMonitor monitor) throws Exception {
		return false;
	}

	@Override
	public boolean clearGround(File groundPointCloud, File outputPointCloud, ViewDefinition view,
			Map<String, Object> parameters, ProgressMonitor monitor) throws Exception {
		return false;
	}
	
	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel()
	{
		return this.params.getDetectionPropertyListMeasureFunction();
	}

	public DetectionPropertyDefinition[] getDetectionPropertyList()
	{
		return this.params.getDetectionPropertyList();
	}
	
	/**
	 * Run the detector from the command line with a test coordinate file
	 */
	public static void main(String[] args) throws Exception
	{
		try
		{
			Arguments arguments = new Arguments(args);
			Start.init(arguments);
			DetectorExtension extension = new DetectorExtension();
			extension.register();
			
			String pole = arguments.getValue("testcoordinate");
			// Only the first coordinate in the file is used as the test pole.
			Coord3dDouble coordinate = (Coord3dDouble) FileUtils.getCoordinatesFromFile(pole)[0];
			String localCRS = DataSetCRS.getResourceCRS(pole);
			
			FeatureDetector detector = new AttachmentsDetector();
			String filePath = "D:\\DATA\\Optech\\Sample 1\\point_cloud.opc";
			
			I_OrbitClient orbitClient = OrbitClientFactory.create();
			orbitClient.open();
			I_DataSet dataSet = orbitClient.openDataSet(filePath);
			ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
			dataSets.add(dataSet);
			
			TreeMap<String, Object> requestParameters = new TreeMap<String, Object>();
			// Cable attachments are turned off for this run.
			requestParameters.put(ParamsDefinition.GET_CABLE_ATTACHMENTS, Boolean.FALSE);
			detector.detectFeatures("semi_automated", dataSet, coordinate, localCRS, requestParameters, new TreeMap<String, Object>(), null);
			Start.exit(0);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Start.exit(1);
		}
	}
}
