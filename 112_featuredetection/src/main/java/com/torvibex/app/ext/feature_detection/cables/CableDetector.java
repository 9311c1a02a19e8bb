/*
 * Detects cables semi-automatically in point clouds, working outward from a user-picked start
 * point. The detectFeatures methods check their inputs, load the detection parameters, select and
 * clip the point cloud, and run a fresh Detector from the start point after converting it into the
 * detector CRS. saveDetectedFeatures then turns the collected cables into DetectedFeature objects
 * and can write a selection file and an OPC point cloud of the cable points. The Detector receives
 * this instance, and the public members addFinalCable and getPoints are where cables are stored
 * and points are fetched. prepare with detectCable, and detectCables, are batch paths that take a
 * reader and CRSs from the caller; every entry point begins with reset(), so results never carry
 * over between calls.
 */
package com.torvibex.app.ext.feature_detection.cables;

import com.torvibex.orbitx.pointcloud.orbit.PointCloudDataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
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
 * The pointCloud, POINTCLOUD_CRS and DETECTOR_CRS fields and the monitor helpers used here are
 * inherited from StandardDetector; DETECTOR_CRS is assigned per instance in detectCables and
 * prepare.
 */
public final class CableDetector extends StandardDetector implements FeatureDetector {

  
	/**
	 * Tag passed to every Message.print call from this class.
	 */
	protected static final String MODULE = "DetectorCables";
	
  //===============================
  private Detector detector;
  
  public static final AttributeDefinition ATTRIBUTE_QUALITY = 
			new AttributeDefinition("Quality", null, 7, null);
	/**
	 * Filled by saveDetectedFeatures and handed out by getFeatures. Only reset() clears it, so in
	 * the multi-dataset detectFeatures it gathers features from every processed dataset.
	 */
	private ArrayList<DetectedFeature> detectedFeatures;
	
  /**
   * Cables of the current dataset. addFinalCable numbers them, and saveDetectedFeatures empties
   * the list once it has converted them.
   */
  protected List<Cable> detectedCables;

  
  protected Params params;
  
  
  /**
   * One polyline per intermediary cable. getIntermediateResults copies these out after a
   * detection.
   */
  private List<SpatialLine> intermediateLines;
  
  public boolean print_lines = true;
  
  
  public CableDetector() {
    super();
    // Built here as well as in reset(), so the property-list getters work before any detection has
    // run.
    params = new Params();
  }

  
  
  
  //==================================================
  // From FeatureDetector
  //==================================================
  

  
  /**
   * Reset the data
   */
  final protected void reset()
  {
    //Initialise the detected cables
  	detectedCables = new ArrayList<Cable>();
  	
  	// Must not be null, because addCableToIntermediary adds to it without a check. reset() also
  	// replaces params, so every entry point calls setDetectionParameters after it.
  	intermediateLines = new ArrayList<SpatialLine>(); 
  	
  	//List of final detected objects
    detectedFeatures = new ArrayList<DetectedFeature>();
	  //Initialise parameters
    params = new Params();
  }
  
  
  //==============================================================================
  /**
   * Runs the method to find the objects
   * 
   * @param dataClude		Name of the point cloud
   * @param point			Starting point
   * @param tool			CRS of the starting point
   * @param listParams	Result parameters passed to the detection
   */
  private void runDetection(String dataClude, Coordinate point, String tool, Map<String,Object> listParams)
  throws Exception
  {

    Message.print(MODULE, "Finding features");

    Message.print(MODULE, "Opening pointcloud '" + dataClude + "'");

    // transformations...
    Coord3dDouble corigin = null;
    // Detection runs in DETECTOR_CRS, so the start point is converted from the caller's CRS named
    // by tool. The listParams passed on here is the result-parameter map the callers supply.
    corigin = Coord3dDouble.fromCoordinate(CRSTransform.transformCoordinate(point, tool, DETECTOR_CRS));
    // A new Detector for every run, so the intermediary points read later belong only to the last
    // run.
    detector = new Detector(this);
    try {
      // A failure inside the detection is printed and passed on to the caller.
      detector.startDetection(corigin, listParams);
    } catch(Exception e) {
    	e.printStackTrace();
    	throw e;
    }
    // After a cancel, the method returns without printing the cable count.
    if(monitorCancel()) {
			return;
		}
    if(detectedFeatures!=null) {
    	Message.print(MODULE,"Number of cables detected: "+detectedCables.size());
    }
    else Message.print(MODULE,"No cables detected.");
  }
  

  //==============================================================================
  
  /**
   * Return the CRS of the detector
   */
  final protected String getDetectorCRS() {return DETECTOR_CRS;}

  
  
  
  //===============================================
  // For THE CABLES
  //===============================================
  
  /**
   * Stores a built cable model
   */
  final public void addFinalCable(Cable cable)
  {
  	// Created on demand in case a cable arrives before reset() has run.
  	if(detectedCables==null)
  	{
  		detectedCables = new ArrayList<Cable>();  
  	}
  	// Feature IDs start at 1 and follow the order of addition, so the third cable added gets 3.
  	// saveDetectedFeatures empties the list, so numbering starts again at 1 for each dataset.
  	cable.setFeatureID(detectedCables.size()+1);
  	detectedCables.add(cable);
  }
	
  final protected void addCableToIntermediary(PPCable cable) {
	  List<CloudPoint> ps = cable.getPoints();
		// A null or empty point list adds no line, so no zero-length polyline is drawn.
		if(ps==null || ps.isEmpty()) return;
		
		// One coordinate per cable point, in the same order, so the line follows the points as the
		// cable lists them.
		Coordinate[] coords = new Coordinate[ps.size()];
		for(int i=0; i<ps.size(); i++) {
			coords[i] = ps.get(i).getCoordinate().copy();
		}
		intermediateLines.add(new SpatialLine(
				SPath.fromPart(SPart.fromCoordinates(coords, false))));
  }
  
  final protected void removeCableFromIntermediary(PPCable cable) {
	  //TODO implement  
  }
  

  
  
  //==============================================================================
  // INTERMEDIARY
  
  //Get the points inside the given bounds
  final public List<CloudPoint> getPoints(SpatialBounds sb)
	{
		// Returns the points of pointCloud that fall inside sb, with CRS conversion between the
		// cloud and the detector, filtered by the classification include and exclude sets in
		// params.
		return PointCloudUtils.getCloudPointsBounds3D(
				pointCloud, POINTCLOUD_CRS, DETECTOR_CRS, sb, 0, params.classificationInclude, params.classificationExclude);
	}
  
 
  
  
  
  
  
  
  
  
  
  
  
  
  //===============================================
  // From Feature Detector
  //===============================================
  /**
   * Method canDetectFeatures tests if the FeatureDetector can detect features
   * of the given feature code and detection method.
   * <P>
   *
   * @return  true if detectable objects, false otherwise.
   */
  public final boolean canDetectFeatures(String featureCode, String detectionMethod){
    // Only the cable feature type with the "semi_automated" method is accepted. A null featureCode
    // throws NullPointerException.
    if (featureCode.equals(DetectorManager.FEATURETYPE_CABLE) 
    		&& ("semi_automated".equals(detectionMethod)) )
      return true;
    else
      return false;
  }
  
  
  /**
   * Method getFeatures returns the features found during detection
   */
  public final ArrayList<DetectedFeature> getFeatures()
  {
  	// Gives an empty list rather than null when nothing was saved. Otherwise it returns the live
  	// internal list, not a copy.
  	if(detectedFeatures==null) return new ArrayList<DetectedFeature>();
    Message.print(MODULE, "Number of features to return: "+detectedFeatures.size());
    return detectedFeatures;
  }



  
  /**
   * Converts the detected cables into features and, if requested,
   * writes the selection file and the point cloud of the cable points.
   */
  protected final void saveDetectedFeatures()
  {
  	boolean createSelectionFile = params._getSelection;
  	boolean getPointCloud = params._getPointCloud;
  	String targetSelection = params._targetSelection;
  	double bufferDist = params._maxDistancePoints;
  	String pointCloudSubFormula = params._pointCloudSelection;

  	// With no cables, no features are added, no files are written and nothing else changes.
  	if(detectedCables==null || detectedCables.isEmpty()) return;
  	
  	if(detectedFeatures==null) detectedFeatures = new ArrayList<DetectedFeature>();
  	for(int c=0; c<detectedCables.size(); c++)
  	{
  		Cable cable = detectedCables.get(c);
  		// Each cable is converted with both CRSs, so the feature geometry can be expressed in the
  		// point cloud's CRS.
  		detectedFeatures.add(cable.getFeature(DETECTOR_CRS, POINTCLOUD_CRS, DetectionFeature.MODEL_TYPE_DETECTOR) );
  	}

  	//We need to process the points
  	if((createSelectionFile || getPointCloud) && targetSelection!=null) {
  		// Points within _maxDistancePoints of a detected cable are what the classifier marks for
  		// the selection file.
  		CableClassifier classifier = new CableClassifier(detectedCables, 
    			bufferDist, pointCloudSubFormula, DETECTOR_CRS, POINTCLOUD_CRS);
  		
    	try{
    		// A failure is only printed. The classifier is still closed afterwards, and the code
    		// still checks whether the selection file exists.
    		OPCFile.createSelectionFile(pointCloud.getFileName(),
    				targetSelection, classifier.getAttribute(), classifier, getProgressMonitor() );
    	}
    	catch(Exception e){e.printStackTrace();}
      
      classifier.closePointCloudSelectionFormula();
      classifier.close();
      
    	//Need to generate OPC file
      File f = null;
    	// The OPC conversion needs the selection file on disk, so it is skipped if the step above
    	// produced nothing.
    	if(getPointCloud && (f=new File(targetSelection)).exists()) {
    		// The point cloud name swaps the last extension, e.g. "out/cables.ops" gives
    		// "out/cables.opc". Without a '.', ".opc" is appended.
    		int dot = targetSelection.lastIndexOf(".");
    		String filename = (dot<0 ? targetSelection : targetSelection.substring(0,dot))+".opc";
    		boolean created = false;
    		try{
    			FileUtils.createOPCfromOPS(pointCloud.getFileName(), 
    				targetSelection, filename, null, getProgressMonitor() );
    			created = true;
    		}catch(Exception e) {e.printStackTrace();}
    		// If only the point cloud was requested, the selection file was just an intermediate
    		// and is deleted. This happens only after a successful conversion, so a failed
    		// conversion leaves the selection file in place.
    		if(!createSelectionFile && created) {
    			FileUtils.deleteFile(targetSelection);
    		}
    	}
    }
  	
  	// Emptied so the next dataset's cables are not saved twice and are numbered from 1 again.
  	detectedCables = new ArrayList<Cable>();
    return;
  }
  

  
  
  /**
   * Processes several datasets from one start point. It returns null for an empty dataset list, a
   * method other than "semi_automated", a start point that is null or not a Coordinate, or a
   * cancel. A null detectionMethod throws.
   */
  public final ArrayList<DetectedFeature> detectFeatures(
      String featureCode,
      String detectionMethod,
      ArrayList<I_DataSet> dataClude,
      Object selectedObject,
      String tool,
      Map<String,Object> listParams,
      Map<String,Object> listResultParams,
      ProgressMonitor progressMonitor)
  throws Exception
  {
  	reset();
    //Set the monitor
  	setProgressMonitor(progressMonitor);
  	
  	
  	//=============================================
    // CHECKS
  	
    // Check dataset
    if(dataClude==null || dataClude.size()==0) {
      Message.print(MODULE, "No dataset found.");
      return null;
    }
    // Only semi-automated method supported
    if (!detectionMethod.equals("semi_automated")) {
      Message.print(MODULE, "Incorrect detection method.");
      return null;
    }
    // Check point is present
    Coordinate point = null;
    try {
    	// A selectedObject that is not a Coordinate raises ClassCastException, which is caught
    	// here and ends the call with null.
    	point = (Coordinate)selectedObject;
    }
    catch(Exception e){e.printStackTrace();return null;}
    if(point==null) {
      Message.print(MODULE, "No starting point found.");
      return null;
    }
    
    //=====================================================================
    
    // For each dataset
    params.setDetectionParameters(listParams);
    // A dataset is processed only if its 3D bounds contain the start point after it is converted
    // into that dataset's CRS. The local POINTCLOUD_CRS shadows the inherited field and is used
    // only for this test.
    for (int c = 0; c < dataClude.size(); c++) {

      String pointCloudID = dataClude.get(c).getDataSetName();
      String POINTCLOUD_CRS = DataSetCRS.getResourceCRS(pointCloudID);
      Coord3dDouble cp = Coord3dDouble.fromCoordinate(CRSTransform.transformCoordinate(point, tool, POINTCLOUD_CRS));
      //Check starting point
      if(dataClude.get(c).getBounds().contains3D(cp)){
        //DETECTION
        setPointCloudAndLocalCRS(pointCloudID);
        clipToSelection(params._pointCloudSelection);
        runDetection(pointCloudID, point, tool, listResultParams);
        //Save the filtered data set (if it exists)
        saveDetectedFeatures();
      }
    }
    
    // A cancel discards all features found so far and returns null.
    if(monitorCancel()) return null;
    //Get detected objects
    ArrayList<DetectedFeature> detectedObjects = getFeatures();
    finishTaskMonitorFinal();
    return detectedObjects;
  }
  

  
  
  
  /**
   * Detects features with the given detectionMethod on a single dataset,
   * starting from the given point.
   */
  
  @Override
  final public ArrayList<DetectedFeature> detectFeatures(String detectionMethod, I_DataSet dataClude, Object selectedObject, String tool,
		  Map<String,Object> listParams, Map<String,Object> listResultParams, ProgressMonitor progressMonitor) throws Exception
  {
  	// Single-dataset version with the same checks and flow, except that the start point is not
  	// tested against the dataset bounds.
  	reset();
    //Set the monitor
  	setProgressMonitor(progressMonitor);
  	
  	//=============================================
    // CHECKS
  	
    // Check dataset
    if(dataClude==null) {
      Message.print(MODULE, "No dataset found.");
      return null;
    }
    // Only semi-automated method supported
    if (!detectionMethod.equals("semi_automated")) {
      Message.print(MODULE, "Incorrect detection method.");
      return null;
    }
    // Check point is present
    Coordinate point = null;
    try {
    	point = (Coordinate)selectedObject;
    }
    catch(Exception e){e.printStackTrace();return null;}
    if(point==null) {
      Message.print(MODULE, "No starting point found.");
      return null;
    }
    
    //=====================================================================
    //DETECTION
    params.setDetectionParameters(listParams);
    String pointCloudID = dataClude.getDataSetName();
    String POINTCLOUD_CRS = DataSetCRS.getResourceCRS(pointCloudID);
    setPointCloudAndLocalCRS(pointCloudID);
    clipToSelection(params._pointCloudSelection);
    runDetection(pointCloudID, point, tool, listResultParams);
    saveDetectedFeatures();
    
    if(monitorCancel()) return null;
    
    //Get detected objects
    ArrayList<DetectedFeature> detectedObjects = getFeatures();
    finishTaskMonitorFinal();
    return detectedObjects;
  }
  

  /** Return intermediary results after detectFeatures has been completed */
  final public String getIntermediateResults(ArrayList<DetectedFeature> fs,
			ArrayList<SpatialInformationObject> fo, ArrayList<SpatialPoint> p,
			ArrayList<SpatialLine> l, ArrayList<SpatialArea> ar) 
  {

  	// Any exception is ignored, for example when no detection has run and detector is null; the
  	// given lists are then left as they were. fs, fo and ar are never filled.
  	try{
    	p.addAll(detector.getIntermediaryPoints() );
    }
    catch(Exception e){
    }
    try{
    	l.addAll(intermediateLines) ;
    }
    catch(Exception e){
    }
  	
    // The returned CRS tells the caller which CRS the added points and lines are in.
    return DETECTOR_CRS;
  }
  
  
  
  
  
  
  
  
  
  public final boolean displayProgressbar() {return false;}
  
  /**
   * featureCode is ignored, so every feature code gets the same cable attribute list.
   */
  final public AttributeDefinition[] getAttributeDefinitionList(int featureCode)
  {
    return Cable.getAttributeDefinitionList();
  }
    
	public final String getName()
	{
		return Settings.getLanguage("feature_detection.cable.name","Cable Detector");
	}
	
  public final String getFeatureName()
  {
    return Settings.getLanguage("feature_detection.cable.feature_name","Cable");
  }

  public final String getFeaturesName()
  {
    return Settings.getLanguage("feature_detection.cable.features_name","Cables");
  }
  
  
  
  /**
   * No attachments are created for cables
   */
  final public ArrayList<AttachmentObject> getAttachments(File test)
  {
    // Returns null, not an empty list.
    return null;
  }
  
  
  
  
  
	//==========================================================================
  // TEST
	
	public static void main(String[] args){

    try{

			// Initialise UTL
      Arguments arguments = new Arguments(args);
      // Start.init must run before the arguments below are read.
      Start.init(arguments);

      // The start point is the first point of the "usercoordinates" file, in its CRS.
      String coordinates = arguments.getValue("usercoordinates");
      // Only the first coordinate in the file is used. An empty file makes this index fail, and
      // the catch below exits with status 1.
      Coord3dDouble  corigin = FileUtils.getCoordinates3DFromFile(coordinates)[0];
      // The start point is read in the CRS registered for the coordinates file.
      String tool = DataSetCRS.getResourceCRS(coordinates);
      Map<String,Object> params = Params.getParameters(arguments);

      I_OrbitClient client = OrbitClientFactory.create();
      client.open();
      I_DataSet pointCloud = client.addDataSet(client.getLocalDataSetServer(), new PointCloudDataSet(arguments.getValue("source")));
      // No result-parameter map and no progress monitor are passed in this test run.
      FeatureDetector detector = (new CableDetector());
      ArrayList<DetectedFeature> features = detector.detectFeatures( "semi_automated",
      		pointCloud, corigin, tool,  params, null, null);
      // Features are written only when detection returned a list and a "target" argument was
      // given, in the CRS of the "source" dataset.
      if (features != null && arguments.getValue("target") != null)
        FileUtils.printFeatures(features, Cable.getModel(DetectionFeature.MODEL_TYPE_DETECTOR), arguments.getValue("target"),
            DataSetCRS.getResourceCRS(arguments.getValue("source")), null);
      
      Start.exit(0);
    }catch(Exception e){
      e.printStackTrace();
      Start.exit(1);
    }
  }

  //Print the contents of the model to a file
  protected static void printFeatures(Model modelFeatures, String OUTPUT, String tool) throws Exception {
    System.out.println("  MODEL SIZE = "+modelFeatures.getObjectCount());

    // The model is wrapped in a fully editable in-memory dataset so it can be saved to OUTPUT. The
    // CRS is recorded only after the save, and the dataset is closed last.
    DataSetDescription dsdM = new DataSetDescription(OUTPUT);
  	MemoryDataSet mds = new MemoryDataSet(dsdM, DataSetPermissions.FULL_EDITING, new Model[]{modelFeatures}, null );
  	mds.saveFile(OUTPUT, false, false);
  	DataSetCRS.setResourceCRS(OUTPUT, tool);
  	mds.close();	
  }

  


  /**
   * Returns the featureType.
   */
  public final String getFeatureType() { return DetectorManager.FEATURETYPE_CABLE;  }
  
  
  
  
  
  
  
  
  
  //============================================
  // For TEST 
	
	
  protected static void debug(String txt) {Message.print("DEGUB",txt);}  
  
  
  
  /**
   * Batch detection on a reader and CRSs supplied by the caller, with one Detector shared by every
   * origin. An origin whose detection throws is printed and skipped, so the result can be shorter
   * than corigins. A stop or cancel ends the loop early; only a cancel makes the method return
   * null.
   */
  final public List<Cable> detectCables(PointCloudReaderMR pointCloud, 
    String POINTCLOUD_CRS, List<Coord3dDouble> corigins, String DETECTOR_CRS, 
    Map<String,Object> params, Map<String,Object> listResultParams,
    ProgressMonitor progressMonitor)
  {
  	reset();
    this.pointCloud = pointCloud;
    this.POINTCLOUD_CRS = POINTCLOUD_CRS;
    this.DETECTOR_CRS = DETECTOR_CRS;
	  //Set the monitor
  	this.setProgressMonitor(progressMonitor);
  	
    this.params.setDetectionParameters(params);
    this.clipToSelection(this.params._pointCloudSelection);
    detector = new Detector(this); //got final settings
    
    //Detect all cables
    List<Cable> cables = new ArrayList<Cable>();
	  for(Coord3dDouble corigin : corigins) {
	  	if(monitorStopOrCancel()) break;
	  	try{
	  		// Each result goes straight into the local list, which is returned in place of the
	  		// internal cable list.
	  		Cable cable = detector.detectCable(corigin, null, true, null);
	  		cables.add(cable);
	  	}
	  	catch(Exception e)
	  	{
	  		e.printStackTrace();
	  	}
	  }
	  if(monitorCancel()) return null;
	  return cables;
  }
  
  /**
   * Sets up the same state as detectCables but detects nothing, so detectCable can then be called
   * once per origin.
   */
  final public void prepare(PointCloudReaderMR pointCloud, 
  String POINTCLOUD_CRS, String DETECTOR_CRS, 
  Map<String,Object> params, ProgressMonitor progressMonitor) 
  {
  	reset();
    this.pointCloud = pointCloud;
    this.POINTCLOUD_CRS = POINTCLOUD_CRS;
    this.DETECTOR_CRS = DETECTOR_CRS;
	  //Set the monitor
  	this.setProgressMonitor(progressMonitor);
  	
    this.params.setDetectionParameters(params);
    this.clipToSelection(this.params._pointCloudSelection);
    detector = new Detector(this);//got final settings
  }
  
  /**
   * Needs prepare or an earlier detection first; otherwise detector is null, the call throws, and
   * null is returned. Any detection failure also yields null.
   */
  final public Cable detectCable(Coord3dDouble corigin) {
  	try{
  		Cable cable = detector.detectCable(corigin, null, true, null);
  		return cable;
  	}
  	catch(Exception e)
  	{
  		e.printStackTrace();
  	}
	  return null;
  }
  
  

  //===========================================
  // ALL DETECTOR MUST IMPLEMENT THIS 
  //===========================================

  @Override
  public final boolean clearGround(File fileIn, File fileOut, 
      ViewDefinition vd, Map<String,Object> measureParams,
      ProgressMonitor progressMonitor) throws Exception
  {
    // Ground clearing is not offered by this detector; callers always get false.
    return false;
  }

  public final boolean createSelectionFile(I_DataSet datasetIn, File fileOut, 
      SpatialBox sbox, ViewDefinition vd,
      Map<String,Object> measureParams, 
      ProgressMonitor progressMonitor) throws Exception 
  {
    // No selection file is created through this entry point; saveDetectedFeatures writes it after
    // a detection instead.
    return false;
  }
  
  @Override
  public final boolean detectObjects(String featureCode, String detectionMethod, ArrayList<I_DataSet> dataClude, 
      Map<String,Object> listParams, 
      Map<String,Object> listResultParams, 
      ProgressMonitor progressMonitor) throws Exception
  {
    // Object detection without a start point is not offered; it returns false without touching its
    // arguments.
    return false;
  }
  
  final public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel()
  {
    // The preference panel uses the measure-function property list from Params.
    return params.getDetectionPropertyListMeasureFunction();
  }
 
  /**
   * Returns the propertyList.
   */
  public final DetectionPropertyDefinition[] getDetectionPropertyList()
  {
    return params.getDetectionPropertyList();
  }
  
  final public double getParameterDistancePtsToCableMax() {
  	// The same value saveDetectedFeatures uses as the buffer distance for the cable point
  	// selection.
  	return params._maxDistancePoints;
  }
  
}
