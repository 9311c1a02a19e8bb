package com.torvibex.app.ext.feature_detection.boxes;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.app.ext.feature_detection.ground.GroundDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.detector.model.PointCloudPointer;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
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
import java.util.List;
import java.util.Map;

/**
 * Detector for boxes in point clouds.
 */
public class BoxDetector extends StandardDetector implements FeatureDetector
{
	public static String MODULE = "BoxDetector";

	protected static String FEATURE_TYPE = DetectorManager.FEATURETYPE_BOX;

	protected static double MISSING_VALUE = FeatureAttributes.MISSING_VALUE;

	/** Parameter values */
	protected Params params;


	private ArrayList<DetectedFeature> _detectedFeatures;


	public BoxDetector()
	{
		resetState();
	}



	/**
	 * Reset the state of the box detector.
	 * This method must be called every time the detector is called.
	 */
	private void resetState()
	{
		params = new Params();
		_detectedFeatures = new ArrayList<>();
	}

	private void addBoxFeature(Box box, String crs1)
	{
		// no box is created when there is no z distribution
		if (box == null)
			return;

		// The ID is taken from the list size before the isNull check, so IDs start at 1. A
		// null-geometry box gets an ID but is not kept, and the next box reuses that ID. For
		// example, two kept boxes get IDs 1 and 2.
		box.setFeatureID(_detectedFeatures.size()+1);
		if (!box.isNull())
			_detectedFeatures.add(box.getFeature(DETECTOR_CRS, crs1, DetectionFeature.MODEL_TYPE_DETECTOR));
	}

	private ArrayList<DetectedFeature> getDetectedFeatures() {
		// After construction resetState always sets the list, so this branch is only a guard.
		if (_detectedFeatures == null) return new ArrayList<>();
		Message.print(MODULE, "Number of features to return: " + _detectedFeatures.size());
		return _detectedFeatures;
	}

	@Override
	public boolean canDetectFeatures(String featureType, String detectionMode)
	{
		// Only the box feature type is accepted, and only in the semi_automated or automated mode.
		if (Strings.equals(featureType, FEATURE_TYPE) && Strings.equals ( "semi_automated", detectionMode ) )
		{
			return true;
		}
		else if (Strings.equals(featureType, FEATURE_TYPE) && Strings.equals ( "automated", detectionMode ) )
			return true;
		else
			return false;
	}


	/**
	 * Search for boxes in the point cloud dataset[s],
	 * in the selection area if one is given.
	 *
	 * @param featureType
	 * 		the feature type
	 * @param processingMode
	 * 		the processing mode
	 * @param dataSets
	 * 		the list of point cloud dataset[s] onto which the detection is performed.
	 * @param selectionObject
	 * 		the selected area, or null
	 * @param sourceCRS
	 * 		the crs in which the selected area is defined.
	 * @param detectionParameters
	 * 		the detection parameters
	 * @param extendedParameters
	 * 		extended parameters
	 * @param progressMonitor
	 * 		the progress monitor
	 * @return
	 * 		a list of DetectedFeature, or null if none
	 * @throws Exception
	 */
	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, String processingMode, ArrayList<I_DataSet> dataSets, Object selectionObject, String sourceCRS,
			Map<String, Object> detectionParameters, Map<String, Object> extendedParameters, ProgressMonitor progressMonitor) throws Exception
	{
		// Both params and the feature list are instance fields, so without this reset, features
		// and parameters from an earlier call would carry into this one.
		resetState();

		Detector detector;
		String arg = "Creating message";

		setProgressMonitor(progressMonitor);
		Box box;
		SpatialArea area;

		if (dataSets == null || dataSets.size() == 0)
		{
			Message.print(MODULE, "No dataset found.");
			return null;
		}

		params.setDetectionParameters(detectionParameters);

		detector = new Detector(this);


		for (int i=0;i<dataSets.size();i++)
		{
			// Cleared on each pass so that a dataset without a Z distribution adds nothing, rather
			// than adding the previous dataset's box a second time.
			box = null;
			area = null;

			String resourcePath =  dataSets.get(i).getDataSetName();
			// presetup the point cloud and local crs 
			// it could be a group of area or only one 
			setPointCloudAndLocalCRS(resourcePath);

			// A selection object takes precedence over a selection file. It must be a SpatialArea,
			// or the cast throws.
			if (selectionObject != null) // if one area is selected 
			{
				Message.print(MODULE, "Creating box from area.");
				area = (SpatialArea)selectionObject;
				// The area must be in DETECTOR_CRS before building the Z distribution, because the
				// next call is told that the area uses DETECTOR_CRS.
				area = area.transformCRS(sourceCRS, DETECTOR_CRS);
				startNewTaskMonitor(arg);
				detector.createZDistribution(resourcePath, area, DETECTOR_CRS, true);
				if (detector.hasZDistribution())
				{
					box = detector.detectBox(area, false);
				}
			}
			else if (params._selectionFilepath != null)// if there is a selection filepath
			{
				Message.print(MODULE, "Creating box from point cloud selection.");
				startNewTaskMonitor(arg);
				detector.createZDistribution(resourcePath, params._selectionFilepath, 1, arg);
				if (detector.hasZDistribution())
				{
					box = detector.detectBox(false);
				}
			}
			else 
			{
				Message.print(MODULE, "Creating box from point cloud.");
				startNewTaskMonitor(arg);
				detector.createZDistribution(resourcePath, null, 1,arg);

				if (detector.hasZDistribution())
				{
					box = detector.detectBox(false);
				}
			}
			
			// Features are built in DETECTOR_CRS and converted to the caller's sourceCRS, the same
			// CRS the selection area came in.
			addBoxFeature(box, sourceCRS);

		}

		// Cancellation is checked only after every dataset has been processed. A cancelled run
		// returns null and discards any boxes found.
		if (this.monitorCancel())
		{
			return null;
		}

		ArrayList<DetectedFeature> detectedBoxes = this.getDetectedFeatures();

		// An empty result becomes null, so null covers no dataset, cancellation and no box found
		// alike.
		if (detectedBoxes.isEmpty())
		{
			return null;
		}
		return detectedBoxes;
	}

	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataSet, Object selectionObject, String sourceCRS,
			Map<String, Object> detectionParameters, Map<String, Object> extendedParameters, ProgressMonitor progressMonitor) throws Exception
	{
		resetState();

		setProgressMonitor(progressMonitor);

		Detector detector;
		String arg = "Creating message";

		Box box;
		SpatialArea area;
		
		if (dataSet == null)
		{
			Message.print(MODULE, "No dataset found.");
			return null;
		}
		
		params.setDetectionParameters(detectionParameters);
		detector = new Detector(this);

		box = null;
		area = null;

		String resourcePath =  dataSet.getDataSetName();
		// presetup the point cloud and local crs 
		setPointCloudAndLocalCRS(resourcePath);

		if (selectionObject != null) // if one area is selected 
		{
			Message.print(MODULE, "Creating box from area.");
			area = (SpatialArea)(selectionObject);
			area = area.transformCRS(sourceCRS, DETECTOR_CRS);
			startNewTaskMonitor(arg);
			detector.createZDistribution(resourcePath, area, DETECTOR_CRS, true);
			// Without a Z distribution no box is built, and addBoxFeature below ignores the null.
			if (detector.hasZDistribution())
				box = detector.detectBox(area, false);

		}
		else if (params._selectionFilepath != null)// if there is a selection filepath
		{
			Message.print(MODULE, "Creating box from point cloud selection.");
			startNewTaskMonitor(arg);

			detector.createZDistribution(resourcePath, params._selectionFilepath, 1, arg);
			if (detector.hasZDistribution())
				box = detector.detectBox(false);
		}
		else  // neither selection or area is given
		{
			Message.print(MODULE, "Creating box from point cloud.");
			startNewTaskMonitor(arg);

			detector.createZDistribution(resourcePath, null, 1, arg);

			if (detector.hasZDistribution())
				box = detector.detectBox(false);
		}
		addBoxFeature(box, sourceCRS);

		if (this.monitorCancel())
		{
			return null;
		}

		ArrayList<DetectedFeature> detectedBoxes = this.getDetectedFeatures();

		if (detectedBoxes.isEmpty())
		{
			return null;
		}

		return detectedBoxes;
	}


	/**
	 * Do we silently detect or not displaying a progress bar after the detection starts.
	 *
	 * @return true, displays the progress bar, false, no progress bar (silent).
	 */
	@Override
	public boolean displayProgressbar()
	{
		return true;
	}

	@Override
	public ArrayList<AttachmentObject> getAttachments(File importResultsDirectory)
	{
		return null;
	}

	@Override
	public AttributeDefinition[] getAttributeDefinitionList(int type)
	{
		// The type argument is ignored; every type gets the same Box attribute list.
		return Box.getAttributeDefinitionList();
	}

	@Override
	public String getFeatureName()
	{
		return Settings.getLanguage("feature_detection.boxes.feature_name", "Box");
	}

	@Override
	public String getFeaturesName()
	{
		return Settings.getLanguage("feature_detection.boxes.features_name", "Boxes");
	}

	@Override
	public String getFeatureType()
	{
		return FEATURE_TYPE;
	}

	/**
	 * @return
	 * 		Null is returned. This detector doesn't support progressive detection.
	 */
	@Override
	public String getIntermediateResults(ArrayList<DetectedFeature> detectedFeatures,
	    ArrayList<SpatialInformationObject> detectionAreas, ArrayList<SpatialPoint> detectionPoints,
	    ArrayList<SpatialLine> profiles, ArrayList<SpatialArea> allAreas)
	{
		return null;
	}

	@Override
	public String getName()
    {
    	return Settings.getLanguage("feature_detection.boxes.name", "Box Detector");
    }

	/**
	 * Detects the boxes in point clouds.
	 * Without datasets the boxes are detected from the point cloud pointers.
	 */
	@Override
	public boolean detectObjects(
		String featureType,
		String detectionMode,
		ArrayList<I_DataSet> dataSets,
		Map<String, Object> detectionParameters,
		Map<String, Object> misc,
		ProgressMonitor progressMonitor)
			throws Exception
	{
		resetState();

		setProgressMonitor(progressMonitor);

		params.setDetectionParameters(detectionParameters);

		Detector detector = new Detector(this);

		String dataSetName;

		SpatialArea area;
		List<?> areaList;
		String selectionCRS;

		String activityMessage = "Creating box";

		if (dataSets != null && !dataSets.isEmpty())
		{
			for (int i = 0; i < dataSets.size(); i++)
			{
				dataSetName = dataSets.get(i).getDataSetName();

				// presetup the point cloud and local crs
				// it could be a group of areas or only one

				setPointCloudAndLocalCRS(dataSetName);

				/** if an area file is given */

				if (params._areaPath != null)
				{
					Message.print(MODULE, "Creating box from area.");
					areaList = FileUtils.getAreas(MODULE, params._areaPath);
					selectionCRS = DataSetCRS.getResourceCRS(params._areaPath);

					if (areaList != null && !areaList.isEmpty())
					{
						// Get only the first one
						area = (SpatialArea)areaList.get(0);

						// transform area crs to DETECTOR CRS
						area = area.transformCRS(selectionCRS, DETECTOR_CRS);

						startNewTaskMonitor(activityMessage);

						detector.createZDistribution(dataSetName, area, DETECTOR_CRS, true);

						if (detector.hasZDistribution())
							detector.detectBox(area, true);
					}
				}

				// When pointers are set, this returns from inside the loop on the first dataset,
				// after any area step has already run. Later datasets are not processed in that
				// case.
				if (params._pointCloudSelectionPointers != null)
				{
					return detector.detectBoxesFromSelectionPointers();
				}

				/** if there is a selection filename */

				if (params._areaPath == null && params._selectionFilepath != null)
				{
					Message.print(MODULE, "Creating box from point cloud selection.");

					startNewTaskMonitor(activityMessage);

					detector.createZDistribution(dataSetName, params._selectionFilepath, 1, activityMessage);

					if (detector.hasZDistribution())
						detector.detectBox(true);
				}
				else if (params._areaPath == null)
				{
					/** if nothing is chosen, just go with the point cloud DataSet */

					Message.print(MODULE, "Creating box from point cloud.");

					startNewTaskMonitor(activityMessage);

					detector.createZDistribution(dataSetName, null, 1,activityMessage);

					if (detector.hasZDistribution())
						detector.detectBox(true);
				}
			}

			// True is returned whether or not any box was found.
			return true;
		}
		else
		{
			// With no datasets, detection relies entirely on the point cloud pointers in the
			// parameters.
			return detector.detectBoxesFromPointCloudPointers();
		}
	}


	/**
	 * Build a selection file defined by a selection box.
	 *
	 * @param dataSet
	 * 		Data set of the data file to select.
	 * @param fileSelectionPath
	 * 		File path of the selection file to create.
	 * @param selectionBox
	 * 		Spatial box that define the selection. If a point is included in the box then it is selected (in the opposite case it is
	 *		not selected).
	 * @param presetups
	 * 		View definition used by the classifier and the ground clearing.
	 * @param charRequestList
	 * 		Request parameters as key-value pairs.
	 * @param monitor
	 * 		Monitor.
	 * 
	 * @return
	 * 		True of the file creation is a success, false in the other case.
	 */
	@Override
	public boolean createSelectionFile(I_DataSet dataSet, File fileSelectionPath, SpatialBox selectionBox,
		ViewDefinition presetups, Map<String, Object> charRequestList, ProgressMonitor monitor)
			throws Exception
	{
		try
		{
			String dataPath = dataSet.getDataSetName();
			setProgressMonitor(monitor);
	
			// Create the local CRS of the box
			String boxCRS = LocalGeoGraphicPlane.getLocalCRS(selectionBox.getCRS(), selectionBox.getBoxCenterPoint().getCoordinate());
	
			// Create the box classifier
			BoxClassifier boxClassifier = new BoxClassifier(selectionBox, boxCRS, presetups);
	
			// Create the selection file using the classifier
			OPCFile.createSelectionFile(
				dataPath,
				fileSelectionPath.getAbsolutePath(),
				BoxClassifier.ATTRIBUTE,
				boxClassifier,
				monitor);
	
			Message.print(MODULE, "Create selection file: "+fileSelectionPath.getAbsolutePath());
	
			// Break processing if monitor is cancelled
			if (monitorStopOrCancel()) {
				return false;
			}
	
			// Print the request parameters
			for (String key : charRequestList.keySet())
			{
				Message.print(MODULE, "Request parameters: "+key+" > "+charRequestList.get(key));
			}
	
			// Clear ground if requested
			boolean clearGround = false;
			// A missing CLEAR_GROUND key makes get return null and toString throw. The catch then
			// leaves clearGround false.
			try
			{
				String value = charRequestList.get(ParamsDefinition.CLEAR_GROUND).toString();
				clearGround = Numbers.getBoolean(value, false);
			}
			catch (Exception e) {}
	
			if (clearGround)
			{
				GroundDetector clearGroundDetector = new GroundDetector();
				File dataFile = new File(dataPath);
				clearGroundDetector.clearGround(dataFile, fileSelectionPath, presetups, charRequestList, monitor);
			}
			return true;
		}
		catch(Exception e)
		{
			// Every failure, including a null dataSet or selectionBox, is reported only as false.
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Ground clearing is not supported by this detector.
	 *
	 * @return
	 * 	Always false.
	 */
	@Override
	public boolean clearGround(File boxPointCloudPath, File boxAboveGroundPath,	ViewDefinition presetups, Map<String, Object> parameters, ProgressMonitor monitor)
			throws Exception {
		return false;
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel()
	{
		return params.getDetectionPropertyListMeasureFunction();
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList()
	{
			return params.getDetectionPropertyList();
	}

	public static void main(String[] args) throws Exception
	{
		Arguments arguments;
		long time1;
		DetectorExtension detectorExtension;
		Map<String, Object> detectionParams;
		String mode;
		PointCloudPointer pointCloudPointer1, pointCloudPointer2, pointCloudPointer3;
		PointCloudPointer [] pointCloudPointers;
		BoxDetector boxDetector;

		try
		{
			arguments = new Arguments(args);

			/* Init application start */

			Start.init(arguments);

			time1 = System.currentTimeMillis();

			/* init detector extension */

			detectorExtension = new DetectorExtension();

			/* register detector extension */

			detectorExtension.register();

			/* Init detection parameters */

			detectionParams = new HashMap<String, Object>();

			boxDetector = new BoxDetector();

			// The box option and the target file name are read through Params by
			// setDetectionParameters.
			detectionParams.put(ParamsDefinition.BOX_OPTION, ParamsDefinition.BOX_OPTION_3_GET_TOP_BOTTOM);

			detectionParams.put("detector.results_target_filename","D:\\DEV\\49 box from point cloud\\2.2\\pointcloud_pointers\\result_3.ovf");

			pointCloudPointer1 = new PointCloudPointer("D:\\DEV\\49 box from point cloud\\2.2\\pointcloud_pointers\\point_cloud_0.opc");
			pointCloudPointer1.addAttribute(FeatureAttributes.AREA_ID_ATTRIBUTE, 55);

			pointCloudPointer2 = new PointCloudPointer("D:\\DEV\\49 box from point cloud\\2.2\\pointcloud_pointers\\point_cloud_1.opc");
			pointCloudPointer2.addAttribute(FeatureAttributes.AREA_ID_ATTRIBUTE, 66);

			pointCloudPointer3 = new PointCloudPointer("D:\\DEV\\49 box from point cloud\\2.2\\pointcloud_pointers\\point_cloud_2.opc");
			pointCloudPointer3.addAttribute(FeatureAttributes.AREA_ID_ATTRIBUTE, 77);

			pointCloudPointers = new PointCloudPointer[] {
				pointCloudPointer1,
				pointCloudPointer2,
				pointCloudPointer3
			};
			detectionParams.put(ParamsDefinition.POINT_CLOUD_POINTERS, pointCloudPointers);

			mode = "semi_automated";
			// The null dataset list sends this run down the point cloud pointer path.
			boxDetector.detectObjects(FEATURE_TYPE, mode, null, detectionParams, null, null);

			/* Exit with no error */

			Start.exit(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();

			/* Exit with error */

			Start.exit(1);
		}
	}

	public static DetectedFeature getBox(String pointCloudPathname, PointCloudSelectionPointer pointCloudSelectionPointer,
		ProgressMonitor monitor)
	{
		BoxDetector boxDetector;
		boxDetector = new BoxDetector();
		boxDetector.setProgressMonitor(monitor);

		try
		{
			// A failure to set up the point cloud CRS is only printed, and detection still
			// continues.
			boxDetector.setPointCloudAndLocalCRS(pointCloudPathname);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Detection parameters are never read on this path. Params keeps its defaults except for
		// this thickness of 1.
		boxDetector.params._sliceThickness = 1;

		Detector detector;
		detector = new Detector(boxDetector);
		try
		{
			detector.createZDistribution(pointCloudPathname, pointCloudSelectionPointer.getPointCloudSelectionFile(),0, "");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		if (detector.hasZDistribution())
		{
			Box box;
			box = detector.detectBox(false);
			if (box != null)
			{
				// The feature is returned in the point cloud CRS and bypasses addBoxFeature, so no
				// feature ID is assigned.
				return box.getFeature(boxDetector.DETECTOR_CRS, boxDetector.POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_DETECTOR);
			}
		}
		return null;
	}

}
