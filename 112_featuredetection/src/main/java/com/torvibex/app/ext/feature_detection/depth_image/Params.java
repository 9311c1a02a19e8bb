/*
 * Holds the settings of the depth image creator and turns them into three forms: property
 * definitions for the preference panel, fields loaded from a run's parameter map, and a sorted map
 * for the algorithm. reset fills in the defaults and the constructor calls it, so a new object
 * always starts from them. setDetectionParameters then overwrites fields one by one and keeps a
 * field's current value when its entry is missing or cannot be read. The static keys are shared by
 * all three forms and by the command line job in DepthImageCreator.
 */
package com.torvibex.app.ext.feature_detection.depth_image;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.detector.model.DepthImage;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parameters of the depth image creator.
 */
public class Params implements Parameters {
   
   /**
    * Loaded from EXTENSION_DIR as text; null after reset.
    */
   protected String _extensionDir;
   /**
    * Null after reset; getAlgorithmParameters includes it only when a value was loaded.
    */
   protected String _targetCRS;

   /**
    * Replaced whole by the IMAGES entry. A missing entry sets it to null, since casting a null
    * value does not throw.
    */
   protected DepthImage[] _images; //Images to be processed
 
   protected double _distanceMax; //Maximum distance
   protected double _searchDistanceSection; //Search distance of a section
   protected double _clusterSize; //Cluster size
   protected int _clusterPtsMin; //Minimum number of points of a cluster
   protected int _depthPixelSize; //Depth image pixel size

   protected boolean _fillGaps; //Fill gaps
   protected double _maxInterpolatedValue; //Maximum interpolated value

   /**
    * False only when FILE_FORMAT parses to an integer other than FILE_FORMAT_OMI.
    */
   protected boolean _getRaster; //True for the OMI file format
   protected boolean _createXYZFiles; //Create XYZ files

   /**
    * In metres, like the other distances here; this one also goes to the algorithm map under a
    * detector-wide key.
    */
   protected double _pixelSize; //Point cloud pixel size

   /**
    * Parsed from a text list by ParametersUtils; null means no class list was given.
    */
   protected Integer[] _classificationInclude; //Classification classes to include
   protected Integer[] _classificationExclude; //Classification classes to exclude

   //**********************************************************************************
   //Formats
   protected static int FILE_FORMAT_OMI = 0;
   /**
    * _getRaster only tests for FILE_FORMAT_OMI, so 1 or any other integer read from FILE_FORMAT
    * makes it false.
    */
   protected static int FILE_FORMAT_IMG = 1;

   //************************************************************************************
   // PAM keys

   protected static String EXTENSION_DIR = "detector.extension_directory";
   protected static String TARGET_CRS = "detector.results_target_crs";
   /**
    * Unlike the other keys, its value is a DepthImage array rather than text.
    */
   protected static String IMAGES = "detector.depth_images";
   
   protected static String DISTANCE_MAX = "depth_image_creator.distance_max";
   protected static String SEARCH_DISTANCE_SECTION = "depth_image_creator.search_distance_section";
   protected static String CLUSTER_SIZE = "depth_image_creator.cluster_size";
   protected static String CLUSTER_PTS_MIN = "depth_image_creator.cluster_pts_min";
   protected static String DEPTH_PIXEL_SIZE = "depth_image_creator.depth_pixel_size";

   protected static String FILL_GAPS = "depth_image_creator.fill_gaps";
   protected static String INTERPOLATED_VALUE_MAX = "depth_image_creator.interpolated_value_max";

   protected static String FILE_FORMAT = "depth_image_creator.file_format";

   protected static String CREATE_XYZ_FILES = "depth_image_creator.create_xyz_files";

   /**
    * Uses the shared "detector." prefix instead of this creator's prefix, like the CRS and
    * classification keys.
    */
   protected static String PIXEL_SIZE = "detector.pointcloud_pixel_size";
   
   protected static String CLASSIFICATION_INCLUDE = "detector.classification_classes_include";
   protected static String CLASSIFICATION_EXCLUDE = "detector.classification_classes_exclude";

   //********************************************************************************
   //Constructor
   
   public Params() {

      // Every field gets its default here, so a new Params is usable before any parameters are
      // loaded.
      reset();
      
      return;} //Params
      
   //********************************************************************************

   @Override
   public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction(){return null;}
   
   //********************************************************************************
   //Public properties

   @Override
   public DetectionPropertyDefinition[] getDetectionPropertyList() {

      // The list keeps the order in which the definitions are added below.
      List<DetectionPropertyDefinition> properties = new ArrayList<DetectionPropertyDefinition>();
      
      // Each definition receives the field's current value as its value, so a call made after
      // setDetectionParameters shows the loaded values rather than the defaults.
      properties.add(new DetectionPropertyDefinition("automated",
                                                     "algorithm",
                                                     DISTANCE_MAX,
                                                     "7",
                                                     Double.valueOf(_distanceMax),
                                                     "m",
                                                     true));

      properties.add(new DetectionPropertyDefinition("automated",
                                                     "algorithm",
                                                     CLUSTER_SIZE,
                                                     "7",
                                                     Double.valueOf(_clusterSize),
                                                     "m",
                                                     true));

      properties.add(new DetectionPropertyDefinition("automated",
                                                     "algorithm",
                                                     CLUSTER_PTS_MIN,
                                                     "4",
                                                     Integer.valueOf(_clusterPtsMin),
                                                     "#",
                                                     true));

      properties.add(new DetectionPropertyDefinition("automated",
                                                     "output",
                                                     DEPTH_PIXEL_SIZE,
                                                     "4",
                                                     Integer.valueOf(_depthPixelSize),
                                                     "#",
                                                     true));

      // Fill gaps uses the longer constructor; its last argument names INTERPOLATED_VALUE_MAX, and
      // the definition is held in a variable called parentProperty.
      DetectionPropertyDefinition parentProperty = new DetectionPropertyDefinition("automated",
                                                                                   "output",
                                                                                   null,
                                                                                   FILL_GAPS,
                                                                                   "1",
                                                                                   Boolean.valueOf(_fillGaps),
                                                                                   null,
                                                                                   true,
                                                                                   false,
                                                                                   null,
                                                                                   new String[]{INTERPOLATED_VALUE_MAX});
      properties.add(parentProperty);

      properties.add(new DetectionPropertyDefinition("automated",
                                                     "output",
                                                     null,
                                                     INTERPOLATED_VALUE_MAX,
                                                     "7",
                                                     Double.valueOf(_maxInterpolatedValue),
                                                     "m",
                                                     true,
                                                     true,
                                                     null,
                                                     null));

      properties.add(new DetectionPropertyDefinition("automated",
                                                     "output",
                                                     null,
                                                     CREATE_XYZ_FILES,
                                                     "1",
                                                     Boolean.valueOf(_createXYZFiles),
                                                     null,
                                                     true,
                                                     false,
                                                     null,
                                                     null));

      properties.add(new DetectionPropertyDefinition("automated",
                                                     "algorithm",
                                                     PIXEL_SIZE,
                                                     "7",
                                                     Double.valueOf(_pixelSize),
                                                     "m",
                                                     true));

      // A title entry with no key, value or unit; it is placed just before the two classification
      // entries.
      properties.add(new DetectionPropertyDefinition("automated",
                                                     "algorithm",
                                                     "detector.classification_classes_title",
                                                     "9",
                                                     null,
                                                     null,
                                                     true));

      // Include and exclude start with an empty text value instead of the current class list.
      properties.add(new DetectionPropertyDefinition("automated",
                                                     "algorithm",
                                                     null,
                                                     CLASSIFICATION_INCLUDE,
                                                     "104",
                                                     "",
                                                     null,
                                                     true,
                                                     true,
                                                     null,
                                                     null));

      properties.add(new DetectionPropertyDefinition("automated",
                                                     "algorithm",
                                                     null,
                                                     CLASSIFICATION_EXCLUDE,
                                                     "104",
                                                     "",
                                                     null,
                                                     true,
                                                     true,
                                                     null,
                                                     null));

      // The list is copied into an array of its own size, so toArray fills it without allocating a
      // new one.
      DetectionPropertyDefinition[] list = new DetectionPropertyDefinition[properties.size()];
      list = properties.toArray(list);
      
      return list;} //getDetectionPropertyList

   //*********************************************************************************************
   //Properties
   
   @Override
   public void setDetectionParameters(Map<String,Object> parameters){
 
	  //Set directory
	  try{_extensionDir = parameters.get(Params.EXTENSION_DIR).toString();}
	  catch(Exception e){}
	  
	  //Set target CRS
	  try{_targetCRS = parameters.get(Params.TARGET_CRS).toString();}
      catch(Exception e){}

      //DepthImages
      try{_images = (DepthImage[])parameters.get(Params.IMAGES);}
      catch(Exception e){}

      //distanceMax
	  try{_distanceMax = Numbers.getDouble(parameters.get(Params.DISTANCE_MAX).toString());}
      catch(Exception e){} 

      //search distance section
      try{_searchDistanceSection = Numbers.getDouble(parameters.get(Params.SEARCH_DISTANCE_SECTION).toString());}
      catch(Exception e){}
      
      //clusterSize
      try{_clusterSize = Numbers.getDouble(parameters.get(Params.CLUSTER_SIZE).toString());}
      catch(Exception e){}

      //clusterPtsMin 
      try{_clusterPtsMin = Numbers.getInteger(parameters.get(Params.CLUSTER_PTS_MIN).toString(),_clusterPtsMin);}
      catch(Exception e){} 

      //depthPixelSize 
      try{_depthPixelSize = Numbers.getInteger(parameters.get(Params.DEPTH_PIXEL_SIZE).toString(),_depthPixelSize);}
      catch(Exception e){} 

      //Fill gaps 
      try{_fillGaps = Numbers.getBoolean(parameters.get(Params.FILL_GAPS).toString(),_fillGaps);}
      catch(Exception e){} 

      //Interpolated value max 
      try{_maxInterpolatedValue = Numbers.getDouble(parameters.get(Params.INTERPOLATED_VALUE_MAX).toString());}
      catch(Exception e){} 

      //Raster format
      try{_getRaster = Numbers.getInteger(parameters.get(Params.FILE_FORMAT).toString(),FILE_FORMAT_OMI) == FILE_FORMAT_OMI;}
      catch(Exception e){} 

      //Create XYZ Files
      try{_createXYZFiles = Numbers.getBoolean(parameters.get(Params.CREATE_XYZ_FILES).toString(),_createXYZFiles);}
      catch(Exception e){} 

      //PixelSize
      try{_pixelSize = Numbers.getDouble(parameters.get(Params.PIXEL_SIZE).toString());}
      catch(Exception e){} 
      
      //ClassificationInclude 
      try{_classificationInclude = ParametersUtils.getClassificationClasses(parameters.get(Params.CLASSIFICATION_INCLUDE).toString());}
      catch(Exception e){} 
      
      //ClassificationExclude 
      try{_classificationExclude = ParametersUtils.getClassificationClasses(parameters.get(Params.CLASSIFICATION_EXCLUDE).toString());}
      catch(Exception e){} 
 
      // Each field above is set in its own try block. A missing key makes get return null,
      // toString throws, and the catch leaves the field unchanged, usually at its reset default.
      // An error while reading one field never stops the others. The integer and boolean readers
      // receive the current value as their fallback, and the file format reader receives
      // FILE_FORMAT_OMI.
      return;} //setDetectionParameters

   //************************************************************************************
   /** 
    * Reset
    */
   @Override
   public void reset() {

      // Null means not given; the CRS stays out of the algorithm map while it is null.
      _extensionDir = null;
      _targetCRS = null;
            
      _images = null;
      
      // Default distances are in metres: 50 for the maximum distance, 1 for the section search and
      // 0.1 for the cluster size.
      _distanceMax = 50d; //m

      _searchDistanceSection = 1d; //m
      _clusterSize = 0.1d; //m
      _clusterPtsMin = 5; //#
      
      // A count, not a length, like the minimum of 5 points per cluster.
      _depthPixelSize = 20; //#
      
      // Gap filling is on by default, with 40 m as the interpolated value limit.
      _fillGaps = true;
      _maxInterpolatedValue = 40.0; //m
      
      // The OMI raster format is the default until a FILE_FORMAT value says otherwise.
      _getRaster = true;

      _createXYZFiles = false;

      // Point cloud pixel size of 5 cm.
      _pixelSize = 0.05d; //m

      // No class list by default; getAlgorithmParameters then writes empty strings.
      _classificationInclude = null;
      _classificationExclude = null;
      
      return;} //reset

   //************************************************************************************
   protected TreeMap<String,Object> getAlgorithmParameters(){

      // A TreeMap, so the keys come out in alphabetical order whatever the insertion order.
      TreeMap<String,Object> map = new TreeMap<String,Object>();

      //Target CRS
      if(_targetCRS != null) map.put(Params.TARGET_CRS,_targetCRS);

      //Add parameters
      map.put(Params.DISTANCE_MAX,_distanceMax);

      // Numbers are stored as boxed Double and Integer values, not as text.
      map.put(Params.CLUSTER_SIZE,_clusterSize);
      map.put(Params.CLUSTER_PTS_MIN,_clusterPtsMin);

      map.put(Params.DEPTH_PIXEL_SIZE,_depthPixelSize);

      // Gap filling and its interpolation limit are both included even when gap filling is off.
      map.put(Params.FILL_GAPS,_fillGaps);
      map.put(Params.INTERPOLATED_VALUE_MAX,_maxInterpolatedValue);

      map.put(Params.CREATE_XYZ_FILES,_createXYZFiles);

      // The file format, search distance, images and extension directory are not put into this
      // map.
      map.put(Params.PIXEL_SIZE,_pixelSize);

      // A class list becomes comma-joined text, for example {2, 6} gives "2,6"; a missing list
      // gives "".
      if(_classificationInclude != null) map.put(Params.CLASSIFICATION_INCLUDE,joinClasses(_classificationInclude));
      else map.put(Params.CLASSIFICATION_INCLUDE,"");

      if(_classificationExclude != null) map.put(Params.CLASSIFICATION_EXCLUDE,joinClasses(_classificationExclude));
      else map.put(Params.CLASSIFICATION_EXCLUDE,"");

      // Both classification keys are always present, and the target CRS key only when set.
      return map;} //getAlgorithmParameters

   //************************************************************************************
   private static String joinClasses(Integer[] classes){

      // Builds comma-separated text with no spaces: for example {2, 6, 9} gives "2,6,9".
      StringBuilder sb = new StringBuilder();
      for(int i = 0; i < classes.length; i++){
         // The separator goes before every element except the first, so there is no trailing
         // comma.
         if(i > 0) sb.append(",");
         sb.append(classes[i]);
      }

      // An empty array gives "", the same text used for a missing list.
      return sb.toString();} //joinClasses
         
   //************************************************************************************

  }// public class Params
