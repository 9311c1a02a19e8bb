/*
 * Converts pixel annotations into spatial objects for each supplied data set, then writes the
 * results to disk. detectObjects first resets state and loads the detection parameters. It then
 * runs one Converter, which holds this detector, over every data set in turn. The pixelObjects
 * list is the state shared between these steps: objects still not detected afterwards are written
 * to a "pixels not converted" table, and detected ones go through returnObjectsByProject into a
 * project data set, an optional debug OVF file and an options file. The per-data-set
 * detectFeatures overloads return null, and main is a command-line harness that drives
 * detectObjects.
 */
package com.torvibex.app.ext.feature_detection.pixel_coordinate_convert;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.app.ext.feature_detection.detection.FileUtils;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectedProject;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.detector.model.PixelObject;
import com.torvibex.detection.detector.pixels.PixelUtil;
import com.torvibex.detection.detector.pixels.PixelsNotConverted;
import com.torvibex.detection.multiset.publics.MultisetWriteAdvanced;
import com.torvibex.detection.multiset.publics.MultisetWriteSimplified;
import com.torvibex.detection.multiset.publics.MultisetWriteUtil;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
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
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.pointcloud.orbit.PointCloudDataSet;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

  /**
   * A detector registered for the pixel-to-coordinate feature type. Its real work happens only in
   * detectObjects, which reads and writes the instance state set up by reset.
   */
  public class PixelToCoordinateConverter extends StandardDetector implements FeatureDetector {
  /**
   * Tag passed as the first argument to every Message.print call in this class.
   */
  public static String MODULE = "PixelToCoordinateConverter";

  protected static String FEATURE_TYPE = DetectorManager.FEATURETYPE_PIXEL_COORDINATE_CONVERT;
  /**
   * Replaced by a fresh Params on every reset, so detection parameters never carry over from one
   * run to the next.
   */
  protected Params params;

  
  /**
   * Results of the current run, in insertion order; an object's position in this list fixes its
   * feature ID.
   */
  private List<PixelObject2> pixelObjects; // These will be the pixelObjects

  /******************************************************************************************************************\
  | INITIALISATION
  \******************************************************************************************************************/

  public PixelToCoordinateConverter() {
    // Calling reset here means params and pixelObjects are non-null before any getter, such as
    // getDetectionPropertyList, is called.
    reset();
  }

  protected void reset() {
    params = new Params();

    

    pixelObjects = new ArrayList<PixelObject2>();
  }
  
  protected void add(PixelObject2 pixelObj) {
    // The ID is the list size before adding plus one, so IDs are 1-based and follow insertion
    // order: the first object gets 1 and the third gets 3. reset empties the list, so numbering
    // restarts at 1 on each run.
    pixelObj.setFeatureID(pixelObjects.size()+1);
    pixelObjects.add(pixelObj);
  }


  /******************************************************************************************************************\
   | GETTER and SETTER PUBLIC METHODS
   \******************************************************************************************************************/

  public String getName() {
    // The first argument is the language key; the second is the text returned when no translation
    // is found. The two getters below work the same way.
    return Settings.getLanguage("feature_detection.pixel_coordinate_converter.name", "Pixel to Coordinate Converter");
  }

  public String getFeatureName() {
    return Settings.getLanguage("feature_detection.pixel_coordinate_convert.feature_name", "Pixel to Coordinate");
  }

  public String getFeaturesName() {
    return Settings.getLanguage("feature_detection.pixel_coordinate_convert.features_name", "Pixels to Coordinates");
  }

  public String getFeatureType() {
    return FEATURE_TYPE;
  }

  public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
    return null; // no preference panel
  }

  public DetectionPropertyDefinition[] getDetectionPropertyList() {
    return params.getDetectionPropertyList();
  }
  
  public AttributeDefinition[] getAttributeDefinitionList(int representationType) {      
    // representationType is ignored; every representation gets the same attribute list.
    return PixelObject2.getAttributeDefinitionList();
  }

  public boolean canDetectFeatures(String featureType, String mode) {
    // Both conditions must hold, so this detector accepts only its own feature type and only the
    // "automated" mode.
    if (Strings.equals(featureType, FEATURE_TYPE) &&
        Strings.equals(mode, "automated")) {
      return true;
    }
    return false;
  }
  /**
   * Method Not implemented for this particular detector. 
   */
  public ArrayList<DetectedFeature> detectFeatures(String featureType, String mode, ArrayList<I_DataSet> pointClouds, Object userClassificationFile, String outputCRS,
          Map<String, Object> detectionParams, Map<String, Object> otherParams,
          ProgressMonitor taskMonitor) throws Exception {
    return null;
  };


  @Override
  public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet cloud, Object userClassificationFile, String outputCRS,
          Map<String, Object> detectionParams, Map<String, Object> otherParams,
          ProgressMonitor taskMonitor) throws Exception {
    return null;
  };
  /**
   * Collects the intermediate results of each pixel object.
   */
  public String getIntermediateResults(ArrayList<DetectedFeature> curDetections,
                                       ArrayList<SpatialInformationObject> spaceObjs, ArrayList<SpatialPoint> pts, ArrayList<SpatialLine> lines,
                                       ArrayList<SpatialArea> areas) {
   // Each object appends its own geometry to the lists passed in. DETECTOR_CRS is returned whether
   // or not there are any objects.
   if ( pixelObjects != null) {
    for (PixelObject2 pixelObj : pixelObjects) {
           pixelObj.getIntermediateResults(curDetections, spaceObjs, pts, lines, areas);
       }
   }

 
    
   return DETECTOR_CRS;
 }

  public boolean displayProgressbar() {
    return true;
  }

  public ArrayList<AttachmentObject> getAttachments(File clusterImage) {
    return null;
  }

  /******************************************************************************************************************\
  | FUNCTION PRINCIPALE
  \******************************************************************************************************************/
  
  
  
  /*
   * Converts the pixel annotations of each data set, writes the pixels that could not be converted
   * to a file and returns the converted objects by project.
   */
  @Override
  public boolean detectObjects( String featureType,
          String mode,
          ArrayList<I_DataSet> pointClouds,
          Map<String, Object> detectionParams,
          Map<String, Object> otherParams,
          ProgressMonitor taskMonitor) throws Exception {
    // Clears the previous run's objects and parameters so that feature IDs start again at 1.
    reset();
    setProgressMonitor(taskMonitor);

    // Parameters must be loaded before the Converter runs, since the converter works through this
    // detector.
    params.setDetectionParameters(detectionParams);

    // A single Converter is reused for every data set, so objects from all data sets collect in
    // the same pixelObjects list.
    Converter convertor = new Converter( this );
    for (int i = 0; i < pointClouds.size(); i++) {
      // The current point cloud and its local CRS are set before each conversion, so each data
      // set's annotations are converted against that data set.
      setPointCloudAndLocalCRS(pointClouds.get(i).getDataSetName());
     
      convertor.convertPixelAnnotations();
    }
    pointCloud.close();

    // A cancelled run still returns true, but it writes neither the not-converted file nor the
    // project.
    if (monitorCancel()) {
     return true;
    }
    PixelToCoordinateConverter detectorImp = this;
 
    int cnt = 0;
    // Only objects flagged as detected are counted; the rest are handled in the next loop.
    for (PixelObject2 obj : detectorImp.pixelObjects ) {
      if (obj.isDetected()) cnt++;
    }
    Message.print( MODULE, "Number of pixel objects converted: "+cnt);
    
    // Stays null unless at least one object was not detected; in that case it is passed to
    // writePixelsNotConvertedFile as null.
    PixelsNotConverted pixelsNotConverted = null;
    for (PixelObject2 obj : detectorImp.pixelObjects ) {
      if (!obj.isDetected()) {
        LinkedHashMap<String, String> atttributes = obj.getAdditionalAttributes();
       // The header comes from the first undetected object's attribute names plus an "Error
       // message" column. For attributes {id, label} the header is id, label, Error message.
       if (pixelsNotConverted == null) {
          List<String> attributesNames = new ArrayList<String>();
          
          for (String name : atttributes.keySet() ) {
            attributesNames.add(name);
          }
          attributesNames.add( "Error message" );
          pixelsNotConverted = new PixelsNotConverted( attributesNames.toArray(new String[0]) );
        }
       // Values follow each object's own key order, so columns match the header only when every
       // object has the same keys in the same order. With id 7 and label car and no error, the row
       // is "7", "car", "".
       List<String> rowOfValues = new ArrayList<String>();
        for (String name : atttributes.keySet() ) {      
          // String concatenation turns a null value into the text "null" instead of failing.
          rowOfValues.add( ""+atttributes.get(name) );
       }
        // The empty string keeps every row as wide as the header when there is no error.
        if (obj.hasErrorMessage()) rowOfValues.add( obj.getErrorMessage()  );
        else rowOfValues.add("");
       pixelsNotConverted.addDataRecord( rowOfValues.toArray( new String[0]) );
      }
      
   }

    // The table is written into the target directory given by the detection parameters.
    PixelUtil.writePixelsNotConvertedFile(detectorImp.params._targetDirPath, pixelsNotConverted);

    // RETURN SPATIAL OBJECTS


    detectorImp.returnObjectsByProject(DetectionFeature.MODEL_TYPE_ATTRIBUTES);

   

    // A second cancel check, after the project has been written. A run cancelled here returns true
    // without calling finishTaskMonitorFinal.
    if (monitorCancel()) {
      return true;
    }

    finishTaskMonitorFinal();
    return true;
  }

  public boolean createSelectionFile(I_DataSet lasFile,
          File selectionFile,
          SpatialBox area,
          ViewDefinition viewDefinition,
          Map<String, Object> controlParameters,
          ProgressMonitor taskMonitor) throws Exception {
   // Always returns false and leaves the arguments untouched.
   return false;
  }

  /**
   * Not supported by this detector.
   */
  @Override
  public boolean clearGround(File pointCloud, File groundNVM, ViewDefinition colorPlan, Map<String, Object> parameters, ProgressMonitor taskMonitor) throws Exception {
   return false;
  }


  /******************************************************************************************************************\
  | RETURNING OBJECTS METHODS
  \******************************************************************************************************************/


  /**
   * Writes the converted objects to a project data set in the target directory.
   */
  private void returnObjectsByProject(String projectName)
      throws Exception {
    // All three output settings come from the parameters loaded in detectObjects.
    String targetCRS = params._targetCRS;
   String extensionDir = params._extensionDir;
    int targetSpatialType = params._targetSpatialType;

    if (targetCRS == null) {
      // Without a target CRS, the output stays in the point cloud's CRS.
      targetCRS = POINTCLOUD_CRS;
      Message.print( MODULE,
          "No target CRS received. Return results in CRS of point cloud: " + targetCRS + ".");
    }

    if (monitorCancel()) {
      return;
    }

    // Create output directory (if not existing).
    File baseDir = new File(params._targetDirPath);
    // mkdirs also creates any missing parent directories of the target path.
    if (!baseDir.isDirectory()) {
      baseDir.mkdirs();
    }

    Message.print( MODULE,"Return objects by project. Project dir: "+baseDir.getAbsolutePath());

    Message.print( MODULE,
        "Project location: " + baseDir.getAbsolutePath());
    DetectedProject project = null;
    DetectedProject debugProject = null;
    ModelDefinition projectDefinitionModel = null;
    // With no objects, both projects stay null; only the options file at the end is written.
    if (!pixelObjects.isEmpty()) {
      // Set attributes to the ones of first detection feature.
      
           AttributeSetDefinition attributeSet = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
          
           // The attribute schema is built from the first object only. getAttributes puts into
           // failedAttributes the names it could not add to the set.
           LinkedHashMap<String, String> atttributes = pixelObjects.get(0).getAdditionalAttributes();
           List<String> failedAttributes = new ArrayList<String>();
           PixelObject2.getAttributes( attributeSet, atttributes, failedAttributes );
           
            if (!failedAttributes.isEmpty()) {
               Message.print( MODULE, "Number of additional attributes failed to be added: "+failedAttributes.size()+" attibutes." );
            }
      
          // Set default project definition.
          projectDefinitionModel = MultisetWriteUtil.getProjectModelDefinition( targetSpatialType, attributeSet );
          // The definition lookup falls back in order: the target type; then type 6, tried only
          // when the target type is 7; then the helper in Utils.
          if ( projectDefinitionModel == null && targetSpatialType==7)
            projectDefinitionModel = MultisetWriteUtil.getProjectModelDefinition( 6, attributeSet );
            if ( projectDefinitionModel == null)
               projectDefinitionModel = Utils.getProjectModelDefinition( targetSpatialType, attributeSet );

          project = new DetectedProject(projectDefinitionModel, targetCRS);
          project.setExtensionDirectory( extensionDir );
    
      // Add each object into project.
      for (int i = 0; i < pixelObjects.size() && !monitorCancel(); i++) {
        
          PixelObject2 pixelObj = pixelObjects.get(i);
          // Undetected objects are skipped here because they were already written to the
          // not-converted table.
          if (pixelObj.isDetected()) {

            // Pass on the attributes that could not be added.
            pixelObj.setDiscardedAttributes( failedAttributes );
            
            // Geometry is produced in DETECTOR_CRS and converted to targetCRS, in the
            // representation given by targetSpatialType.
            project.addObject( pixelObj.getSpatialInformationObject( projectDefinitionModel, 
                                                                     projectName, 
                                                                     DETECTOR_CRS, 
                                                                     targetCRS, 
                                                                     targetSpatialType) );
 
            // The debug project is created lazily, on the first object with debug points, and uses
            // the same definition and CRS as the main project.
            if ( pixelObj.hasDebugPoints() ) {
              if (debugProject == null) {
                debugProject = new DetectedProject(projectDefinitionModel, targetCRS);  
                debugProject.setExtensionDirectory( extensionDir );
              }
              debugProject.addObject( pixelObj.getSpatialInformationObjectDebug( projectDefinitionModel, 
                                                                                 projectName, 
                                                                                 DETECTOR_CRS, 
                                                                                 targetCRS, 
                                                                                 targetSpatialType) );  

            }
          }
      }
    }
    // Write results to data set (if objects have been detected).
    if (project != null ) {
      MultisetWriteAdvanced.addResultsToProjectDataSet( FEATURE_TYPE, baseDir, false, project );
    }
    
    // Debug objects are copied into a Model built from the same definition and saved as
    // pixel_bounds_coords_converted.ovf. The options file is written afterwards in every case.
    if (debugProject != null) {
      Model debugModel = Model.create(projectDefinitionModel);
      // The double cast turns the project's object list into a list of SpatialInformationObject so
      // it can be iterated.
      for (SpatialInformationObject spatObj : (ArrayList<SpatialInformationObject>) (ArrayList) debugProject.getObjects() ) {
        debugModel.addObject(spatObj, true);
      }
      FileUtils.createOVFFile( debugModel, params._targetDirPath+"/pixel_bounds_coords_converted.ovf", targetCRS, null );      
    }


    // Write XML options file with detector and detection parameters.
    MultisetWriteSimplified.addWriteOptionsFile( baseDir, params.getWriteOptions() );
  }

  /**
   * Test entry point.
   * @param args
   * @throws Exception
   */
  public static void main(String[] args) throws Exception {
    
    // Any exception in the harness is caught below, its stack trace printed, and the process ends
    // with status 1.
    try {

      Arguments tArguments = new Arguments(args);
      // Start.init runs before the extension is registered and the detector is built.
      Start.init(tArguments);

      long startTime = System.currentTimeMillis();


      DetectorExtension ext = new DetectorExtension();
      // The extension is registered before the detector is created and run.
      ext.register();

      
      FeatureDetector detector = new PixelToCoordinateConverter();
      
      String strProject = tArguments.getValue( "project");
      String imageFile = tArguments.getValue( "image" );
      double x = Numbers.getDouble( tArguments.getValue( "camerax" ));
      double y = Numbers.getDouble( tArguments.getValue( "cameray" ));
      double z = Numbers.getDouble( tArguments.getValue( "cameraz" ));
      
      
      OPoint3D camera = new OPoint3D( x, y, z, true);
      String cameraCRS = tArguments.getValue( "cameracrs" );

      Project project = MobileMapping.openProject( strProject );
      List<PhotoImage> images = new ArrayList<PhotoImage>();
      try {
       // Each data set lookup has its own try block, so a failure for "Planar" still lets
       // "Panorama" images load. Both lookups pass the camera point, its CRS and 50.0.
       images.addAll( Utils.getImages(project, project.getDataSet( "Planar" ),null,camera,cameraCRS, 50.0 ));
      }
      catch (Exception err) {
        System.out.println("*******");
        err.printStackTrace();
      }
      try {
        images.addAll( Utils.getImages(project, project.getDataSet( "Panorama" ),null,camera,cameraCRS, 50.0) );
      }
      catch (Exception err) {
        System.out.println("*******");
        err.printStackTrace();
      }    
      System.out.println( " *** Number of images = "+images.size());
      
      // Stops at the first image whose text contains the image argument; the loop only prints a
      // message.
      for (PhotoImage image : images) {
        if ( Strings.contains( image.toString(), imageFile)) {
          System.out.println("**** Found photo");
          break;
        }
      }
      
      

      Map<String, Object> tDetectionParams = new HashMap<String, Object>();
      tDetectionParams.put(ParamsDefinition.TARGET_DIR_PATH, tArguments.getValue( ParamsDefinition.TARGET_DIR_PATH));
      
      // Optional parameters: a missing or unparsable value throws, the exception is swallowed, and
      // the key is simply left out of the map.
      try {tDetectionParams.put(ParamsDefinition.CLUSTER_SIZE, Numbers.getDouble( tArguments.getValue(  ParamsDefinition.CLUSTER_SIZE )));} catch(Exception err){}
      try {tDetectionParams.put(ParamsDefinition.CLUSTER_PTS_MIN, Numbers.parseInteger( tArguments.getValue(  ParamsDefinition.CLUSTER_PTS_MIN )));} catch(Exception err){}
      try {tDetectionParams.put(ParamsDefinition.SEARCH_DIST_MAX, Numbers.getDouble( tArguments.getValue(  ParamsDefinition.SEARCH_DIST_MAX )));} catch(Exception err){}

      
      // Static flag, so it applies to every detector instance in this process.
      DEBUG = true;
      ArrayList<I_DataSet> pointClouds = new ArrayList<I_DataSet>();
      I_OrbitClient client = OrbitClientFactory.create();
      client.open();
      pointClouds.add( client.addDataSet( client.getLocalDataSetServer(), new PointCloudDataSet( project.getPointCloudFile())));
      
      // Gives printCoordinates a directory to write to. The target directory argument is required,
      // because toString on a missing value throws.
      DEBUG_targetdir = tDetectionParams.get( ParamsDefinition.TARGET_DIR_PATH ).toString();


      // With x 2354, y 215, width 308 and height 247, the printed bounds are X 2354 to 2662 and Y
      // 215 to 462.
      Rectangle2D.Double rect = new Rectangle2D.Double(  2354, 215, 308, 247);
      
      Utils.print( true, " RECT X min "+rect.getMinX()+"  max "+rect.getMaxX());
      Utils.print( true, " RECT Y min "+rect.getMinY()+"  max "+rect.getMaxY());

      new PixelObject( rect, null);


      // These puts overwrite any command-line value, so the cluster size is always 0.2 here.
      tDetectionParams.put( ParamsDefinition.TARGET_SPATIAL_TYPE, 7 );
      tDetectionParams.put( ParamsDefinition.CLUSTER_SIZE, 0.2);


      /**
       * Detection.
       */
      detector.detectObjects(
          DetectorManager.FEATURETYPE_PIXEL_COORDINATE_CONVERT, 
          "automated", pointClouds,
          tDetectionParams, null, null);

      /**
       * Print out execution time.
       */
      System.out.println(" **** Execution time: " + (System.currentTimeMillis() - startTime) / 1000.0);

      // Exits with status 0 once detection and timing output have finished.
      Start.exit(0); 
      return;
    } catch (Exception err) {
      err.printStackTrace();
      Start.exit(1);
      return;
    }
 
  }
  
  /**
   * Static flag and directory shared by all instances; main sets both before running the
   * detection.
   */
  protected static boolean DEBUG = false;
  protected static String DEBUG_targetdir = null;
    
  /**
   * DEBUG_targetdir must be set first, since new File(null) throws a NullPointerException. A
   * filename of "A" gives "<dir>/debugA.ovf" with the platform's separator.
   */
  protected void printCoordinates( List<Coord3dDouble> coords , String filename) {
    String targetDir = DEBUG_targetdir;
    new File(targetDir).mkdirs();    
    FileUtils.printCoordinates( coords, targetDir+File.separator+"debug"+ filename+".ovf", DETECTOR_CRS, null);
  }
}
