/*
 * Builds depth images from point clouds as a detector the detection framework can call.
 * detectObjects replaces its Params with a fresh default set and loads the caller's parameter map
 * into it. It then takes each data set in turn, selects the point cloud by the data set's name,
 * and has one Creator, built on this same detector, produce the depth images. The name getters
 * read language settings, canDetectFeatures accepts one feature type in "automated" mode, and the
 * other detector methods return null or false. main runs the same path from the command line, with
 * photos of a mobile mapping project near a given position as the images.
 */
package com.torvibex.app.ext.feature_detection.depth_image;

import com.torvibex.tool.message.Message;
import com.torvibex.detection.detector.model.DepthImage;
import com.torvibex.orbitx.pointcloud.orbit.PointCloudDataSet;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.app.ext.feature_detection.detection.DetectorExtension;
import com.torvibex.app.ext.feature_detection.detection.StandardDetector;
import com.torvibex.app.ext.feature_detection.mobile.MobileMapping;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Detector that creates depth images from the point clouds of the data sets.
 */
public class DepthImageCreator extends StandardDetector
                                          implements FeatureDetector {

   /**
    * Tag passed with every Message print and error in this class, so all its log lines carry the
    * same module name.
    */
   public static String MODULE = "DepthImageCreator";   
   /**
    * The one feature type this detector answers to: canDetectFeatures compares against it and
    * getFeatureType returns it.
    */
   protected String FEATURE_TYPE = DetectorManager.FEATURETYPE_DEPTH_IMAGE;
   
   //Parameters
   protected Params params;
   
   //*************************************************************************************************************
   //Constructor
 
   public DepthImageCreator() {

      //Initialise the detector parameters
      initParams();
      
      // params must exist before the framework asks for the preference panel's property list,
      // which reads it directly.
      return;}//DepthImageCreator
   
   //*************************************************************************************************************
   //Initialisation 
   
   private void initParams() {
      
      // A new object, not a reset of the old one, so values loaded by a previous detectObjects run
      // cannot leak into the next run or into the panel defaults.
      params = new Params();
      
      return;} //initParams

   //*************************************************************************************************************
   //PAM Interfaces

   
   /**
    * Returns the Detector name.
    */
   public String getName() {
      return Settings.getLanguage("feature_detection.depth_image.name", "Depth Image Detector");}

   /**
    * Returns the Feature name.
    */
   public String getFeatureName() {
      return Settings.getLanguage("feature_detection.depth_image.feature_name", "Depth Image");}
   
   /**
    * Returns the Features name.
    */
   public String getFeaturesName() {
      return Settings.getLanguage("feature_detection.depth_image.features_name", "Depth Images");}
   
   /**
    * Returns the Feature type.
    */
   public String getFeatureType() {
      return FEATURE_TYPE;}
       
   //***********************************************************************************************************
   //Properties and attributes
      
   //***********************************************************************************************************************************
   /**
    * Returns the detection property definition list
    *
    * @return DetectionPropertyDefinition[]
    */
   public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
      // The panel defaults come from the current params: reset values after construction, or the
      // values loaded by the last detectObjects run.
      return params.getDetectionPropertyList();}

   //**********************************************************************************************************

   public DetectionPropertyDefinition[] getDetectionPropertyList() {
      return null;}
   
   //********************************************************************************************************

   public AttributeDefinition[] getAttributeDefinitionList(int i) {
      return null;
   }

   //********************************************************************************************************
   /**
    * Return true if the detector can detect this type of feature using this mode.
    */
   public boolean canDetectFeatures(String featureType, String mode) {
      
      // Both strings must match, so a request for this feature type in any mode other than
      // "automated" gets false.
      if(Strings.equals(featureType,FEATURE_TYPE) && Strings.equals(mode,"automated")) return true;
      else return false;}
 
   //************************************************************************************************************

   public ArrayList<DetectedFeature> detectFeatures(String string, String string1, ArrayList<I_DataSet> i_data, Object o, String string2, Map<String, Object> map, Map<String, Object> map1, ProgressMonitor pm) throws Exception {
      return null;
   }

   
   //***************************************************************************************************
   /**
    * Not used by this detector, returns null.
    */
   @Override
   public ArrayList<DetectedFeature> detectFeatures(String featureType, 
                                                    I_DataSet dataSet,
                                                    Object dataSetObject,
                                                    String timeFrameList,
                                                    Map<String,Object> parameters, 
                                                    Map<String, Object> featureAttributes,
                                                    ProgressMonitor pm) throws Exception {return null;}

   //*******************************************************************************************************

   public String getIntermediateResults(ArrayList<DetectedFeature> arlDetectedFeatures, ArrayList<SpatialInformationObject> arlIntermediateInformationObjects, ArrayList<SpatialPoint> arlIntermediatePoints, ArrayList<SpatialLine> arlIntermediateLines, ArrayList<SpatialArea> arlIntermediateAreas) {
      return null;
   }

   //*******************************************************************************************************

   public boolean displayProgressbar() {return true;}
   
   //*******************************************************************************************************

   public ArrayList<AttachmentObject> getAttachments(File file) {
      return null;
   }

   
   //*******************************************************************************************************************************
   /**
    * Creates the depth images for every data set. Returns true.
    */
   @Override
   public boolean detectObjects(String featureType,
                                String mode,
                                ArrayList<I_DataSet> dataSets,
                                Map<String,Object> parameters,
                                Map<String,Object> outputFiles, 
                                ProgressMonitor pm) throws Exception {

      //Initialise the detector parameters
      initParams();
            
      //Initialise progress monitor
      setProgressMonitor(pm);
            
      //Set detection parameters
      params.setDetectionParameters(parameters);
            
      //Create the depth images
      Creator creator = new Creator(this);

      // One Creator instance serves every data set, and params is loaded once before the loop, so
      // all data sets are processed with the same settings.
      for (int i = 0; i < dataSets.size(); ++i) {
      
         //Set the point cloud and the local CRS
         String dsName = dataSets.get(i).getDataSetName();
         // Only the data set's name is passed on, so the point cloud is found by name rather than
         // through the I_DataSet object itself.
         setPointCloudAndLocalCRS(dsName);

         //Initialise progress monitor
         setProgressMonitor(pm);

         //Create the depth images
         creator.createDepthImages();      
      }

      //Close the point cloud (none was opened without data sets)
      if (dataSets.isEmpty()) Message.print(MODULE, "No point cloud data set received.");
      else pointCloud.close();
         
      //Check if the process has been stopped
      if(monitorCancel()) return true;

      //Check if the process has been stopped
      if(monitorCancel()) return true;
      
      //Finish the Progress Monitor
      finishTaskMonitorFinal();
   
      // The result is true whether the run finished or was cancelled; only the finishing monitor
      // call is skipped on cancel.
      return true;} //detectObjects

   //*******************************************************************************************************************************
   /**
    * Not implemented by this detector, returns false.
    */
   public boolean createSelectionFile(I_DataSet dataset,
                                      File csvCaptureObjectsFile,
                                      SpatialBox selectionArea,
                                      ViewDefinition viewDefinition,
                                      Map<String,Object> parameters,
                                      ProgressMonitor progressMonitor) throws Exception {return false;}

   //****************************************************************************************************
   /**
    * Not implemented by this detector, returns false.
    */
   @Override
   public boolean clearGround(File laz_points,
                              File laz_ref_points,
                              ViewDefinition viewDefinition,
                              Map<String,Object> parameters,
                              ProgressMonitor progressMonitor) throws Exception {return false;}

   //***************************************************************************************************************************
   //Testing
      
   /**
    * Job: the depth images of the photos of a mapping project near a position, from a point cloud.
    * Arguments: -project:orbit_mm_run.omr -pointcloud:cloud.opc -position:x,y,z -crs:code
    * -target:directory [-radius:metres (10)] [-dataset:Planar|Panorama (both)] [-camera:name]
    * [-depth_image_creator.* parameters]. The rasters are written as photo_N_Distance.omi (and X, Y, Z)
    * in the target directory; a missing project, point cloud or position, or no photo near the position,
    * is reported.
    */
   static public void main(String args[]) {
      // Any exception, including a NumberFormatException from the position or radius text, ends in
      // a stack trace and exit code 1.
      try {
         // Start.init comes before anything else so the detector registration and the following
         // lookups run in an initialised environment.
         Arguments arguments = new Arguments(args);
         Start.init(arguments);
         new DetectorExtension().register();

         // With no -position the default "" splits into one empty element, so the length check
         // below rejects it; "1,2" also fails and "1,2,3" passes.
         String[] xyz = arguments.getValue("position", "").split(",");
         String cloudPath = arguments.getValue("pointcloud");
         String target = arguments.getValue("target");
         // Checked here are the three position parts, a -pointcloud path that exists on disk and a
         // -target; -project and -crs are read later without a check.
         if (xyz.length != 3 || cloudPath == null || !new File(cloudPath).exists() || target == null) {
            Message.printError(MODULE, "Needs -project -pointcloud (existing) -position:x,y,z -crs -target");
            Start.exit(1);
            return;
         }
         OPoint3D position = new OPoint3D(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]), true);
         String crs = arguments.getValue("crs");
         // The search radius around the position defaults to 10 when -radius is absent.
         double radius = Double.parseDouble(arguments.getValue("radius", "10"));
         Project project = MobileMapping.openProject(arguments.getValue("project"));

         List<PhotoImage> photos = new ArrayList<>();
         // -dataset limits the search to one data set name; without it both Planar and Panorama
         // are searched and their photos are added to one list.
         String[] dataSetNames = arguments.has("dataset") ? new String[] {arguments.getValue("dataset")} : new String[] {"Planar", "Panorama"};
         for (String name : dataSetNames) {
            // A project without this kind of photos is skipped.
            try {
               // When -camera is absent, getValue's result is passed as the camera unchanged.
               photos.addAll(Utils.getImages(project, project.getDataSet(name), arguments.getValue("camera"), position, crs, radius));
            } catch (Exception e) {
               Message.print(MODULE, "No " + name + " photos: " + e.getMessage());
            }
         }
         Message.print(MODULE, "Photos near the position: " + photos.size());
         // With no photo near the position the job exits with code 1 before creating the target
         // directory.
         if (photos.isEmpty()) {
            Start.exit(1);
            return;
         }

         new File(target).mkdirs();
         DepthImage[] images = new DepthImage[photos.size()];
         for (int i = 0; i < images.length; i++) {
            Message.print(MODULE, "photo_" + (i + 1) + " is " + photos.get(i));
            // Names run from photo_1 upward, matching the log line above, so each output file can
            // be traced back to its photo.
            images[i] = new DepthImage(photos.get(i).getProjection(), target, "photo_" + (i + 1));
         }
         // IMAGES carries the DepthImage array itself rather than text; Params casts it back when
         // the parameters are loaded.
         Map<String, Object> parameters = new java.util.TreeMap<String, Object>();
         parameters.put(Params.IMAGES, images);
         // Only these keys are forwarded, as strings, for Params to parse; for example
         // -depth_image_creator.distance_max:20 arrives as "20". The file format and
         // classification keys cannot be set from this job.
         for (String key : new String[] {Params.DISTANCE_MAX, Params.SEARCH_DISTANCE_SECTION, Params.CLUSTER_SIZE, Params.CLUSTER_PTS_MIN,
               Params.DEPTH_PIXEL_SIZE, Params.FILL_GAPS, Params.INTERPOLATED_VALUE_MAX, Params.CREATE_XYZ_FILES, Params.PIXEL_SIZE}) {
            if (arguments.has(key)) parameters.put(key, arguments.getValue(key));
         }

         // The client must be open before the point cloud data set is added to its local server,
         // and is closed only after detection returns.
         I_OrbitClient client = OrbitClientFactory.create();
         client.open();
         ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
         dataSets.add(client.addDataSet(client.getLocalDataSetServer(), new PointCloudDataSet(cloudPath)));
         // No output file map and no progress monitor are passed, so the run uses null for both.
         new DepthImageCreator().detectObjects(DetectorManager.FEATURETYPE_DEPTH_IMAGE, "automated", dataSets, parameters, null, null);
         client.close();
         Start.exit(0);
      }
      catch(Exception e){
         e.printStackTrace();
         Start.exit(1);
      }
   } //main

  }// public class DepthImageCreator
