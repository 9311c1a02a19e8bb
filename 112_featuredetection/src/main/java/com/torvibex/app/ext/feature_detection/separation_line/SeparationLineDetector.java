/*
 * Detects one separation line, registered under the breakline feature type with the semi_automated
 * method, from one or two starting points in a point cloud. Both detectFeatures overloads reset
 * state, load parameters and turn the starting point object into an array. For each dataset they
 * then set the point cloud and local CRS, clip to the configured selection, transform the points
 * into the detector CRS, run detectBreakline and move the finished line into the result list
 * through collectFeature. The breakline field is shared with getIntermediateResults, which reads
 * whatever line is current. Once the point cloud is set, a finally block closes it.
 */
package com.torvibex.app.ext.feature_detection.separation_line;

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
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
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

public class SeparationLineDetector extends StandardDetector implements FeatureDetector {
	public static String MODULE = "GroundBreaklineDetector";

	protected Params params;
	public SeparationLineDetector() {
		super();
		params = new Params();
	}
	/**
	 * Line being built by the current detectBreakline call. collectFeature swaps in a fresh
	 * SeparationLine after taking its feature, and resetState sets it to null.
	 */
	private SeparationLine breakline;
	/**
	 * Stays null until the first feature is collected; getDetectedFeatures turns null into an
	 * empty list.
	 */
	private ArrayList<DetectedFeature> detectedFeatures;

	/**
	 * Builds the line in stages: collect nearby points, start detection, extend, then
	 * buildFinalLine. The monitor is checked between stages, so a stop or cancel leaves the line
	 * as far as it got. errorInfo is the caller's attribute map.
	 */
	private void detectBreakline(Coord3dDouble[] startingPoints, Map<String, Object> errorInfo){
		String pointCloudSelection = params._pointCloudSelection;
		Message.print(MODULE, "Starting detection of ground breakline with " + startingPoints.length + " points.");

		// One point is used as given and two are reduced to their center through Utils.getCenter.
		// Any other count leaves the location null.
		Coord3dDouble startingPoint = null;
		if(startingPoints.length == 1)
			startingPoint = startingPoints[0];
		else if(startingPoints.length == 2)
			startingPoint = Utils.getCenter(startingPoints);

		// Collect the point cloud points around the starting location
		List<SpatialPoint> pointsTrees = Utils.getPointcloudPoints(this, startingPoint, params._segmentSize);
		// A null or empty point set ends the run. When a selection is configured and a map was
		// given, limit_point_cloud_selection is set to TRUE in that map.
		if(pointsTrees==null || pointsTrees.isEmpty()) {
			if(pointCloudSelection!=null && errorInfo!=null) {
				errorInfo.put("limit_point_cloud_selection", Boolean.TRUE);
			}
			return;
		}


		// Identify the breakline near the starting points
		breakline  = Detector.startDetectionOfBreakline(pointsTrees, startingPoints, this);

		if(breakline==null)
			return;
		
		if(this.monitorStopOrCancel())
			return;

		breakline.setFeatureID(1);


		if(breakline==null){
			Message.print(MODULE, "Could not identify breakline at the given location.");
			return;
		}


		// With two starting points, true is passed for end 0 to both extendBreakLine and
		// buildFinalLine; with one point, false is passed.
		boolean breaklineEnd0Fixed = startingPoints.length==2;
		Detector.extendBreakLine(breakline, breaklineEnd0Fixed, this);

		if(this.monitorCancel())
			return;	

		breakline.buildFinalLine(breaklineEnd0Fixed, this);	
	}


	/**
	 * Only a non-empty line is turned into a feature, with DETECTOR_CRS and POINTCLOUD_CRS passed
	 * to getFeature. Replacing the line afterwards keeps the next dataset from adding the same
	 * line again.
	 */
	private void collectFeature(){
		if(breakline!=null && !breakline.isNull()){
			if(detectedFeatures==null)
				detectedFeatures = new ArrayList<>();
			detectedFeatures.add(breakline.getFeature(DETECTOR_CRS, POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_DETECTOR));
			this.breakline = new SeparationLine();
		}
	}
	/**
	 * Returns the field itself rather than a copy; resetState drops the reference at the next
	 * call.
	 */
	private ArrayList<DetectedFeature> getDetectedFeatures(){
		if(detectedFeatures==null)
			return new ArrayList<>();
		Message.print(MODULE, "Number of features to return: " + detectedFeatures.size());
		return detectedFeatures;
	}
	@Override
	public boolean canDetectFeatures(String featureType, String method) {
		if(Strings.equals(featureType, DetectorManager.FEATURETYPE_BREAKLINE)  &&  Strings.equals("semi_automated", method))
			return true;
		return false;
	}

	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, String method, ArrayList<I_DataSet> datasets,
													 Object startingPoint, String CRS, Map<String, Object> parameters,
													 Map<String, Object> attributeValues, ProgressMonitor taskMonitor) throws Exception {
		// Reset comes first, so nothing from an earlier call is left in params, breakline or
		// detectedFeatures.
		resetState();
		this.setProgressMonitor(taskMonitor);
		if(datasets==null || datasets.size()==0) {
			Message.print(MODULE, "No dataset found.");
			return null;
		}
		boolean b = canDetectFeatures(featureType, method);
		if(!b) {
			Message.print(MODULE, "Incorrect feature type or detection method.");
			return null;
		}

		params.setDetectionParameters(parameters);



		if(startingPoint==null) {
			Message.print(MODULE, "No starting point found.");
			return null;
		}
		Coord3dDouble[] startingPoints = null;
		// The two casts decide the shape. An array passes the first cast and fails the second,
		// whose ClassCastException is swallowed. A single Coord3dDouble fails the first cast and
		// is wrapped in a one-element array. Anything else leaves null.
		try{
			Coord3dDouble[] startingPoints1 = (Coord3dDouble[]) startingPoint;
			startingPoints = startingPoints1;
		}catch(Exception ee){}
		try{
			Coord3dDouble startingPoint1 = (Coord3dDouble) startingPoint;
			startingPoints = new Coord3dDouble[]{startingPoint1};
		}catch(Exception ee){}
		if(startingPoints==null) {
			Message.print(MODULE, "No starting point found.");
			return null;
		}

		// The try opens before the loop, so the point cloud is closed after every exit, including
		// a cancel or an exception.
		try {
		for (int i = 0; i < datasets.size(); i++) {

			this.setPointCloudAndLocalCRS(datasets.get(i).getDataSetName());
			this.clipToSelection(this.params._pointCloudSelection);
			Coord3dDouble[] startingPoints1 = new Coord3dDouble[startingPoints.length];
			for (int j = 0; j < startingPoints.length; j++) {
				Coord3dDouble point = startingPoints[j];
				// Starting points arrive in the caller's CRS and are transformed for each dataset
				// into DETECTOR_CRS as it stands after setPointCloudAndLocalCRS.
				startingPoints1[j] = CRSTransform.transformCoordinate(point, CRS, this.DETECTOR_CRS);
			}
			// attributeValues doubles as the error map for detectBreakline.
			this.detectBreakline(startingPoints1, attributeValues);
			this.collectFeature();
		}
		// On cancel, null is returned; the point cloud is closed on every exit.
		if(this.monitorCancel())
			return null;
		ArrayList<DetectedFeature> detectedFeatures = getDetectedFeatures();
		finishTaskMonitorFinal();
		return detectedFeatures;
		} finally {
			closePointCloud();
		}
	}
	
	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataset,
													 Object startingPoint, String CRS, Map<String, Object> parameters,
													 Map<String, Object> attributeValues, ProgressMonitor taskMonitor) throws Exception {
		resetState();
		this.setProgressMonitor(taskMonitor);
		if(dataset==null) {
			Message.print(MODULE, "No dataset found.");
			return null;
		}

		params.setDetectionParameters(parameters);



		if(startingPoint==null) {
			Message.print(MODULE, "No starting point found.");
			return null;
		}
		Coord3dDouble[] startingPoints = null;
		try{
			Coord3dDouble[] startingPoints1 = (Coord3dDouble[]) startingPoint;
			startingPoints = startingPoints1;
		}catch(Exception ee){}
		try{
			Coord3dDouble startingPoint1 = (Coord3dDouble) startingPoint;
			startingPoints = new Coord3dDouble[]{startingPoint1};
		}catch(Exception ee){}
		if(startingPoints==null) {
			Message.print(MODULE, "No starting point found.");
			return null;
		}
		// This overload does not call canDetectFeatures. It sets the dataset before the try, so
		// closePointCloud runs only once that call has returned.
		this.setPointCloudAndLocalCRS(dataset.getDataSetName());
		try {
		this.clipToSelection(this.params._pointCloudSelection);
		Coord3dDouble[] startingPoints1 = new Coord3dDouble[startingPoints.length];
		for (int j = 0; j < startingPoints.length; j++) {
			Coord3dDouble point = startingPoints[j];
			startingPoints1[j] = CRSTransform.transformCoordinate(point, CRS, this.DETECTOR_CRS);
		}
		this.detectBreakline(startingPoints1, attributeValues);
		this.collectFeature();
		if(this.monitorCancel())
			return null;
		ArrayList<DetectedFeature> detectedFeatures = getDetectedFeatures();
		finishTaskMonitorFinal();
		return detectedFeatures;
		} finally {
			closePointCloud();
		}
	}

	@Override
	public AttributeDefinition[] getAttributeDefinitionList(int attributeVisibility) {
		return SeparationLine.getAttributeDefinitionList();
	}

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
		return this.params.getDetectionPropertyListMeasureFunction();
	}
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return this.params.getDetectionPropertyList();
	}


	@Override
	public String getIntermediateResults(ArrayList<DetectedFeature> points, ArrayList<SpatialInformationObject> filter,
										 ArrayList<SpatialPoint> pointCloudPoints, ArrayList<SpatialLine> polylines, ArrayList<SpatialArea> polygons) {
		// Reads the current breakline. Any exception, such as after resetState has set the line to
		// null, is swallowed, and DETECTOR_CRS is returned either way.
		try{
			breakline.getIntermediateResults(points, filter, pointCloudPoints, polylines, polygons);		
		}catch(Exception ee){
		}
		return this.DETECTOR_CRS;
	}
	@Override
	public boolean displayProgressbar() {
		return false;
	}

	@Override
	public String getFeatureType() {
		return DetectorManager.FEATURETYPE_BREAKLINE;
	}

	@Override
	public String getName() {
		return Settings.getLanguage("feature_detection.separationline.name", "Separation Line Detector");
	}

	@Override
	public String getFeatureName() {
		return Settings.getLanguage("feature_detection.separationline.feature_name", "Separation Line");
	}

	@Override
	public String getFeaturesName() {
		return Settings.getLanguage("feature_detection.separationline.features_name", "Separation Lines");
	}


	@Override
	public boolean detectObjects(String feature_type, String detection_method, ArrayList<I_DataSet> datasets, Map<String, Object> parameters, Map<String, Object> attributeValues, ProgressMonitor taskMonitor) throws Exception {
		return false;
	}

	@Override
	public boolean clearGround(File inputFile, File outputFile, ViewDefinition viewDefinition,
			Map<String, Object> parameters, ProgressMonitor taskMonitor) throws Exception {
		return false;
	}

	@Override
	public boolean createSelectionFile(I_DataSet i_orbitObject, File selection, SpatialBox selectionWindow, ViewDefinition viewDefinition, Map<String, Object> parameters, ProgressMonitor taskMonitor) throws Exception {
		return false;
	}

	
	@Override
	public ArrayList<AttachmentObject> getAttachments(File tempDirFile) {
		return null;
	}


	/**
	 * Clears params, the current line and the collected features.
	 */
	private  void resetState() {
		params.reset();
		breakline= null;
		detectedFeatures = null;
	}

	/**
	 * Set from the detectedFeatures.results_target_dirpath argument and used as the output
	 * location for Utils.print.
	 */
	static String resultsDirPath;
	public static void main (String[] args) throws Exception  {
		try{
			Arguments arguments = new Arguments(args);
			Start.init(arguments);
			arguments.getValue("pointcloud");
			String coordinatesFilepath = arguments.getValue("testcoordinates");
			resultsDirPath = arguments.getValue("detectedFeatures.results_target_dirpath");

			String breaklineID = DetectorManager.FEATURETYPE_BREAKLINE;


			// Registered before DetectorManager.findDetector looks up a detector by feature type
			// and method. If none is found, a SeparationLineDetector is created directly.
			DetectorExtension orbitModule = new DetectorExtension();
			orbitModule.register();

			ArrayList<DetectedFeature> detectedFeatures = null;
			DetectorManager.listDetectors();	
			FeatureDetector groundBreaklineDetector = DetectorManager.findDetector(breaklineID, "semi_automated");


			TreeMap<String, Object> parameters = Params.getParameters(arguments);
			// Both the starting points and their CRS come from the file named by the
			// testcoordinates argument.
			Coord3dDouble[] startingPoints = FileUtils.getCoordinates3DFromFile(coordinatesFilepath);		
			String CRS = DataSetCRS.getResourceCRS(coordinatesFilepath);
			

			if(groundBreaklineDetector!=null) {
				detectedFeatures =
						groundBreaklineDetector.detectFeatures("semi_automated", null, startingPoints, CRS, parameters, null, null);
			}
			else {
				//forTestingPurpose
				groundBreaklineDetector = new SeparationLineDetector();
				detectedFeatures =
						groundBreaklineDetector.detectFeatures("semi_automated", null, startingPoints, CRS, parameters, null, null);
			}
			Message.print(MODULE, "Printing detected features to file: " + resultsDirPath);
			if(detectedFeatures!=null) {
				System.out.println(" >>> lines = " + detectedFeatures.size());	
				// printResults is a static switch set to true. The cast to SeparationLineDetector
				// is needed to read POINTCLOUD_CRS, and any other detector type would throw and
				// end the run with status 1.
				if(printResults)
					Utils.print(detectedFeatures,resultsDirPath, ((SeparationLineDetector)groundBreaklineDetector).POINTCLOUD_CRS);
			}



			Start.exit(0);
			orbitModule.unregister();
		} catch (Exception e ){
			e.printStackTrace();
			Start.exit(1);
		}
	}
	private static boolean printResults = true;




}
