/*
 * Wraps a seed point Detector as an automated feature detector, with detectObjects as the working
 * entry point. detectObjects rebuilds the Params and Detector, loads the caller's parameters,
 * calls Detector.getSeedPoints once per dataset name and then Detector.getResults. Params supplies
 * both property lists and SeedPoint supplies the attribute definitions. getIntermediateResults
 * forwards only the point cloud point list to the current Detector. The main method runs
 * detectObjects once on one point cloud with three selection pointers and a target file, then
 * prints the elapsed seconds.
 */
package com.torvibex.app.ext.feature_detection.seed_points;

import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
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
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class SeedPointDetector extends StandardDetector implements FeatureDetector {
	public static String MODULE = "SeedPointDetector";
	/**
	 * Replaced by initialize on construction and again at the start of each detectObjects call, so
	 * parameters from an earlier run do not carry over.
	 */
	protected Params params;
	/**
	 * Built with a reference to this detector. detectObjects replaces it after the parameters are
	 * loaded, so the Detector used for a run is constructed after setDetectionParameters.
	 */
	protected Detector detector;
	public SeedPointDetector() {
		super();
		initialize();
	}
	private void initialize(){
		params = new Params();
		detector = new Detector(this);
	};
	
	@Override
	public String getName() {
		return Settings.getLanguage("feature_detection.seedpoint_from_pointcloud.name", "Seed Point Detector");
	}

	@Override
	public String getFeatureName() {
		return Settings.getLanguage("feature_detection.seedpoint_from_pointcloud.feature_name", "Seed Point");
	}

	@Override
	public String getFeaturesName() {
		return Settings.getLanguage("feature_detection.seedpoint_from_pointcloud.features_name", "Seed Points");

	}

	@Override
	public String getFeatureType() {
		return FEATURE_TYPE;
	}
	/**
	 * Shared with DetectorManager's seed point type; canDetectFeatures compares the requested type
	 * against this value.
	 */
	public static String FEATURE_TYPE = DetectorManager.FEATURETYPE_SEED_POINT;
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
		return this.params.getDetectionPropertyListMeasureFunction();
	}
	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		return this.params.getDetectionPropertyList();
	}

	@Override
	public AttributeDefinition[] getAttributeDefinitionList(int attributeVisibility) {
		return SeedPoint.getAttributeDefinitionList();
	}

	@Override
	public boolean canDetectFeatures(String featureType, String method) {
		// Both strings must match: only this feature type together with the method "automated"
		// gives true.
		if(Strings.equals(featureType, FEATURE_TYPE)  &&  Strings.equals(method, "automated"))
			return true;
		return false;
	}
	
	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, String method, ArrayList<I_DataSet> dataSets, Object startingPoint, String CRS, Map<String, Object> parameters, Map<String, Object> attributeValues, ProgressMonitor progressMonitor) throws Exception {
		return null;
	}
	@Override
	public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataSet, Object startingPoint, String CRS, Map<String, Object> parameters, Map<String, Object> attributeValues, ProgressMonitor progressMonitor) throws Exception {
		return null;
	}
	@Override
	public String getIntermediateResults(ArrayList<DetectedFeature> points, ArrayList<SpatialInformationObject> filter,
										 ArrayList<SpatialPoint> pointCloudPoints, ArrayList<SpatialLine> polylines, ArrayList<SpatialArea> polygons) {
		// Only pointCloudPoints is passed on to the Detector, and the other lists are left
		// untouched. The point cloud CRS is returned even when no detector exists.
		if (this.detector!=null)
			detector.getIntermediateResults(pointCloudPoints);
		return this.POINTCLOUD_CRS;
	}
	
	@Override
	public boolean displayProgressbar() {
		return true;
	}

	@Override
	public ArrayList<AttachmentObject> getAttachments(File tempDirFile) {
		return null;
	}

	@Override
	public boolean detectObjects(String feature_type, String detection_method, ArrayList<I_DataSet> datasets, Map<String, Object> parameters, Map<String, Object> attributeValues, ProgressMonitor taskMonitor) throws Exception {
		// feature_type and detection_method are not checked here. initialize discards any Params
		// and Detector left from an earlier run.
		this.initialize();
		this.setProgressMonitor(taskMonitor);
		this.params.setDetectionParameters(parameters);
		// Created again after setDetectionParameters, so this Detector is built once the run's
		// parameters are in place.
		this.detector = new Detector(this);
		if(datasets!=null){
			for (int i = 0; i < datasets.size(); i++) {
				// Sets the point cloud and local CRS from the dataset name, then closes the point
				// cloud before the Detector receives that same name.
				this.setPointCloudAndLocalCRS(datasets.get(i).getDataSetName());
				this.closePointCloud();
				detector.getSeedPoints(datasets.get(i).getDataSetName());
			}
		}
		else {
			// With no dataset list the Detector is still called once, with a null name.
			detector.getSeedPoints(null);
		}
		detector.getResults();
		// A cancel skips finishTaskMonitorFinal but still reports true, just as a normal finish
		// does.
		if(this.monitorCancel())
			return true;
		finishTaskMonitorFinal();
		return true;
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

	public static void main (String[] args) {
		  try{
		      
		      Arguments arguments = new Arguments(args);
		      Start.init(arguments);
		      long start_time = System.currentTimeMillis();
		      
		      
		      SeedPointDetector detector = new SeedPointDetector();
		    
		      TreeMap<String,Object> parameters = new TreeMap<>();
		      TreeMap<String, Object> attributeValues = new TreeMap<>();
		      
		      // Example run: a z offset of 1.0, the three selection pointers below and an output
		      // file name in the sample directory. No progress monitor is passed.
		      parameters.put(Params.Z_OFFSET, 1.0d);
		      String opcFilepath = "D:\\DEV\\62 generate seed point\\1.1\\sample\\point_cloud.opc";
		      String ovfFilepath = "D:\\DEV\\62 generate seed point\\1.1\\sample\\";
		      
		      I_OrbitClient client = OrbitClientFactory.create();
			  client.open();
		      I_DataSet pointCloud=null;
		      ArrayList<I_DataSet> datasets = new ArrayList<I_DataSet>();
		      pointCloud = client.openDataSet(opcFilepath);
		      datasets.add(pointCloud);
		      
		      // selections of three trees, each tagged with its area id
		      PointCloudSelectionPointer selectionPointer_tree = new PointCloudSelectionPointer(ovfFilepath + "tree_0.ops");
		      selectionPointer_tree.addAttribute(FeatureAttributes.AREA_ID_ATTRIBUTE, 55);
		      
		      PointCloudSelectionPointer selectionPointer_veg = new PointCloudSelectionPointer(ovfFilepath + "tree_1.ops");
		      selectionPointer_veg.addAttribute(FeatureAttributes.AREA_ID_ATTRIBUTE, 66);
		      
		      PointCloudSelectionPointer selectionPointer_ground = new PointCloudSelectionPointer(ovfFilepath + "tree_2.ops");
		      selectionPointer_ground.addAttribute(FeatureAttributes.AREA_ID_ATTRIBUTE, 77);
		      
		      parameters.put(Params.SELECTION_POINTERS, new PointCloudSelectionPointer[] {selectionPointer_tree, selectionPointer_veg, selectionPointer_ground});
		      parameters.put(Params.TARGET_FILENAME, ovfFilepath + "result_2.ovf");
		      
		      
		      detector.detectObjects( FEATURE_TYPE,  "method",  datasets,  parameters,  attributeValues, null);
		      // Elapsed time in seconds; for example, 2500 ms prints 2.5.
		      System.out.println(" *** Execution time: " + (System.currentTimeMillis() - start_time)/1000.0 );
		      
		      Start.exit(0);
		  }
		  catch(Exception e){
		      e.printStackTrace();
		      // Any failure is printed and the process exits with status 1 instead of 0.
		      Start.exit(1);
		  }

	  }
	
}
