package com.torvibex.app.ext.feature_detection.pointcloud_from_segmentation2D;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.detector.model.ImageSegmentation;
import com.torvibex.detection.detector.model.SegmentationConfigObject;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the settings of the point-cloud-from-2D-segmentation detector. Fields start at the reset()
 * defaults and are then overwritten key by key from a parameter map. getDetectionPropertyList
 * publishes them as editable properties, and getWriteOptions exports a subset.
 */
public class Params implements Parameters {

    // Parameter properties

    /** Target directory path                                           */
    protected String _targetDirPath;

    /** Target coordinate reference system                              */
    protected String _targetCRS;

    /** Directory path to the extension folder (temporary files)        */
    protected String _extensionDir;

    /** Image segmentations                                             */
    protected ImageSegmentation[] _imageSegmentations;
    /**
     * Read in setDetectionParameters but not cleared by reset(), so it stays null until a map
     * supplies it.
     */
    protected ArrayList<SegmentationConfigObject> _imageSegmentationConfigObjects;

    /** Point segmentation resolution                                   */
    protected double _pixelSize;

    /** Point cloud classes to include                                  */
    protected Integer[] _classificationInclude;
    /**
     * Filled the same way as _classificationInclude. A missing or unreadable key keeps the
     * previous value, which is null after reset().
     */
    protected Integer[] _classificationExclude;

    /** Maximum search distance for matching images above point cloud   */
    protected double _maxSearchDistance;

    /** If true use line of sight rays                                  */
    protected boolean _selectByLineOfSight;

    /** Classes of interest                                             */
    protected String[] _classesOfInterest;

    /** If true, the results are merged from different detectors        */
    protected boolean _mergeClassesFromDifferentDetectors = true;

    /** Beam thickness                                                  */
    protected double _objectThickness;

    /** Line of sight beam radius when extracting from point cloud      */
    protected double _lineOfSightRadius;

    /** Get clusters from the extracted points                          */
    protected boolean _getClusters;

    /** Distance used to cluster points                                 */
    protected double _clusterDistance;

    /** Minimum points to include in a cluster                          */
    protected int _clusterPtsMin;

    /** Filter clusters that are not on the ground                      */
    protected boolean _filterClustersNotOnTheGround;

    /** Maximum distance to the ground in meter                         */
    protected double _distanceToGroundMax;

    /** Get the ground outline of the extracted clusters of points      */
    protected boolean _getGroundOutline;

    /** Get the 3D outline of the extracted clusters of points          */
    protected boolean _get3DOutline;

    /** Z step in meters to extract the 3D outline of a cluster         */
    protected double _outlineStep;

    /** Fit rectangles around the extracted clusters                    */
    protected boolean _fitRectangle;

    // Parameter definition
    protected static String TARGET_DIR_PATH =           "detectedFeatures.results_target_dirpath";
    /**
     * Each of these strings is the map key read by setDetectionParameters, the property name
     * published in getDetectionPropertyList and the key written by getWriteOptions, so renaming
     * one breaks the match with stored values. TARGET_DIR_PATH, TARGET_CRS, EXTENSION_DIR and the
     * two segmentation keys are only read, never published or written.
     */
    protected static String TARGET_CRS =                "detector.results_target_crs";
    protected static String EXTENSION_DIR =             "detector.extension_directory";
    protected static String IMAGE_SEGMENTATIONS =       "detector.image_segmentations";
    protected static String IMAGE_SEGMENTATIONS_CONFIG ="detector.image_segmentations_config_objects";
    protected static String PIXEL_SIZE =                "detector.pointcloud_pixel_size";
    protected static String CLASSIFICATION_INCLUDE =    "detector.classification_classes_include";
    protected static String CLASSIFICATION_EXCLUDE =    "detector.classification_classes_exclude";
    protected static String MAX_SEARCH_DISTANCE =       "pointcloud_from_segmentation2d.max_search_distance";
    protected static String SELECT_BY_LINE_OF_SIGHT =   "pointcloud_from_segmentation2d.select_by_line_of_sight";
    protected static String CLASSES_OF_INTEREST =       "pointcloud_from_segmentation2d.classes_of_interest";
    protected static String OBJECT_THICKNESS =          "pointcloud_from_segmentation2d.object_thickness";
    protected static String LINE_OF_SIGHT_RADIUS =      "pointcloud_from_segmentation2d.line_of_sight_radius";
    protected static String GET_CLUSTERS =              "pointcloud_from_segmentation2d.get_clusters";
    protected static String CLUSTER_DISTANCE =          "pointcloud_from_segmentation2d.cluster_distance";
    protected static String CLUSTER_PTS_MIN =           "pointcloud_from_segmentation2d.cluster_pts_min";
    protected static String CLUSTER_FILTER_NOT_ON_GROUND =  "pointcloud_from_segmentation2d.cluster_filter_not_on_ground";
    protected static String CLUSTER_DIST_TO_GROUND_MAX =    "pointcloud_from_segmentation2d.cluster_dist_to_ground_max";
    protected static String GET_GROUND_OUTLINE =        "pointcloud_from_segmentation2d.get_ground_outline";
    protected static String GET_3D_OUTLINE =            "pointcloud_from_segmentation2d.get_3d_outline";
    protected static String OUTLINE_STEP =              "pointcloud_from_segmentation2d.outline_step";
    protected static String FIT_RECTANGLE =             "pointcloud_from_segmentation2d.fit_rectangle";

    /**
     * reset() runs first, so a new instance holds the defaults before any map is applied.
     */
    public Params() {
        reset();
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        // This module offers no preference-panel properties; the detector forwards this null
        // unchanged.
        return null;
    }

    /**
     * Defaults are taken from the current field values. Calling this after setDetectionParameters
     * therefore shows the last applied values rather than the reset() defaults. A non-null last
     * argument names the properties that depend on that entry.
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {

        // Creation of the list
        List<DetectionPropertyDefinition> lProperties = new ArrayList<>();

        // Automated parameters
        lProperties.add(new DetectionPropertyDefinition(
                "automated",  //type
                "algorithm",    //category
                null,           //sub-title
                MAX_SEARCH_DISTANCE,  //property name
                "7",//property type
                _maxSearchDistance,     //property default value
                "m",            //property default units
                true,           //key parameter of the detection module
                false,          //fixed number
                null,
                null));

        // The line-of-sight switch lists LINE_OF_SIGHT_RADIUS and OBJECT_THICKNESS as
        // dependencies. Those two entries are flagged true in the fixed-number slot, unlike the
        // switch itself.
        lProperties.add(new DetectionPropertyDefinition(
                "automated",    //type
                "algorithm",    //category
                null,           //sub-title
                SELECT_BY_LINE_OF_SIGHT,  //property name
                "1",//property type
                _selectByLineOfSight,     //property default value
                null,             //property default units
                true,           //key parameter of the detection module
                false,          //fixed number
                null,
                new String[]{LINE_OF_SIGHT_RADIUS, OBJECT_THICKNESS}));

        lProperties.add(new DetectionPropertyDefinition(
                "automated",    //type
                "algorithm",    //category
                null,           //sub-title
                LINE_OF_SIGHT_RADIUS,  //property name
                "7",//property type
                _lineOfSightRadius,     //property default value
                "m",             //property default units
                true,           //key parameter of the detection module
                true,          //fixed number
                null,
                null));

        lProperties.add(new DetectionPropertyDefinition(
                "automated",    //type
                "algorithm",    //category
                null,           //sub-title
                OBJECT_THICKNESS,  //property name
                "7",//property type
                _objectThickness,     //property default value
                "m",             //property default units
                true,           //key parameter of the detection module
                true,          //fixed number
                null,
                null));

        lProperties.add(new DetectionPropertyDefinition(
                "automated",    //type
                "algorithm",    //category
                null,           //sub-title
                CLASSES_OF_INTEREST,  //property name
                "104",//property type
                _classesOfInterest,     //property default value
                null,             //property default units
                true,           //key parameter of the detection module
                false,          //fixed number
                null,
                null));

        // Clustering
        lProperties.add(new DetectionPropertyDefinition(
                "automated", //type
                "algorithm", //category
                null,        //sub-title
                GET_CLUSTERS,   //property name
                "1",//property type
                _getClusters,     //property default value
                null,        //property default units
                true,        //key parameter of the detection module
                false,       //fixed number
                null,
                new String[]{CLUSTER_DISTANCE,      //Dependencies;
                        CLUSTER_PTS_MIN,
                        CLUSTER_FILTER_NOT_ON_GROUND,
                        CLUSTER_DIST_TO_GROUND_MAX,
                        GET_GROUND_OUTLINE,
                        GET_3D_OUTLINE,
                        OUTLINE_STEP,
                        FIT_RECTANGLE}));

        // This and every cluster setting below is declared as a dependency of GET_CLUSTERS in the
        // array above.
        lProperties.add(new DetectionPropertyDefinition(
                "automated", //type
                "algorithm", //category
                null,        //sub-title
                CLUSTER_DISTANCE,//property name
                "7",//property type
                _clusterDistance,//property default value
                "m",         //property default units
                true,        //key parameter of the detection module
                true,        //fixed number
                null,
                null));

        lProperties.add(new DetectionPropertyDefinition(
                "automated",     //type
                "algorithm",     //category
                null,            //sub-title
                CLUSTER_PTS_MIN,    //property name
                "4",//property type
                _clusterPtsMin,        //property default value
                "#",             //property default units
                true,            //key parameter of the detection module
                true,            //fixed number
                null,
                null));

        // Has its own dependency, CLUSTER_DIST_TO_GROUND_MAX, which also appears under
        // GET_CLUSTERS.
        lProperties.add(new DetectionPropertyDefinition(
                "automated",         //type
                "algorithm",         //category
                null,                //sub-title
                CLUSTER_FILTER_NOT_ON_GROUND,//property name
                "1",//property type
                _filterClustersNotOnTheGround,            //property default value
                "m",                 //property default units
                true,                //key parameter of the detection module
                true,                //fixed number
                null,
                new String[]{CLUSTER_DIST_TO_GROUND_MAX}));//Dependencies;

        lProperties.add(new DetectionPropertyDefinition(
                "automated",            //type
                "algorithm",            //category
                null,                   //sub-title
                CLUSTER_DIST_TO_GROUND_MAX,//property name
                "7", //property type
                _distanceToGroundMax,            //property default value
                "m",                    //property default units
                true,                   //key parameter of the detection module
                true,                   //fixed number
                null,
                null));

        lProperties.add(new DetectionPropertyDefinition(
                "automated",         //type
                "algorithm",         //category
                null,                //sub-title
                GET_GROUND_OUTLINE,  //property name
                "1",//property type
                _getGroundOutline,            //property default value
                null,            //property default units
                true,                //key parameter of the detection module
                true,                //fixed number
                null,
                null));

        lProperties.add(new DetectionPropertyDefinition(
                "automated",         //type
                "algorithm",         //category
                null,                //sub-title
                GET_3D_OUTLINE,  //property name
                "1",//property type
                _get3DOutline,            //property default value
                null,            //property default units
                true,                //key parameter of the detection module
                true,                //fixed number
                null,
                null));

        lProperties.add(new DetectionPropertyDefinition(
                "automated",            //type
                "algorithm",            //category
                null,                   //sub-title
                OUTLINE_STEP,   //property name
                "7", //property type
                _outlineStep,         //property default value
                "m",                    //property default units
                true,                   //key parameter of the detection module
                true,                   //fixed number
                null,
                null));

        lProperties.add(new DetectionPropertyDefinition(
                "automated",    //type
                "algorithm",    //category
                null,           //sub-title
                FIT_RECTANGLE,  //property name
                "1",//property type
                _fitRectangle,            //property default value
                null,            //property default units
                true,           //key parameter of the detection module
                true,           //fixed number
                null,
                null));

        // Semi_automated parameters
        lProperties.add(new DetectionPropertyDefinition(
                "semi_automated",         //type
                "algorithm",         //category
                "detector.classification_classes_title",   //sub-title
                "9",                 //property name
                null,                //property type
                null,                //property default value
                true));              //key parameter of the detection module

        // The classification filters are always published with an empty default, not the current
        // arrays, so the panel starts blank for them.
        lProperties.add(new DetectionPropertyDefinition(
                "semi_automated",            //type
                "algorithm",            //category
                null,                   //sub-title
                CLASSIFICATION_INCLUDE, //property name
                "104", //property type
                "",                     //property default value
                null,                   //property default units
                true,                   //key parameter of the detection module
                true,                  //fixed number
                null,
                null));

        lProperties.add(new DetectionPropertyDefinition(
                "semi_automated",            //type
                "algorithm",            //category
                null,                   //sub-title
                CLASSIFICATION_EXCLUDE, //property name
                "104", //property type
                "",                     //property default value
                null,                   //property default units
                true,                   //key parameter of the detection module
                true,                  //fixed number
                null,
                null));

        // Converting list to an array
        return lProperties.toArray(new DetectionPropertyDefinition[lProperties.size()]);
    }

    /**
     * Each key is read in its own try block. When a key is missing, get() returns null and
     * toString() throws, so that field keeps its current value and the other keys are still read.
     * On a fresh instance the kept value is the reset() default. Values may be strings or boxed
     * numbers and booleans, since each one passes through toString().
     */
    @Override
    public void setDetectionParameters(Map<String,Object> pParameters) {

        // The following parameters should be checked if they are null
        try {
            _targetDirPath = pParameters.get(TARGET_DIR_PATH).toString();
            // An empty path becomes null, so an empty entry and an absent one both leave null on a
            // fresh instance.
            if (_targetDirPath.isEmpty()) _targetDirPath = null;
        }
        catch (Exception e) {}
        try {
            _targetCRS = pParameters.get(TARGET_CRS).toString();
            if (_targetCRS.isEmpty()) _targetCRS = null;
        }
        catch (Exception e) {}
        try {
            _extensionDir = pParameters.get(EXTENSION_DIR).toString();
            if (_extensionDir.isEmpty()) _extensionDir = null;
        }
        catch (Exception e) {}
        try {
            // Unlike the other keys, a missing entry here sets the field to null, because casting
            // a null result does not throw. A value of another type throws ClassCastException and
            // the field is kept.
            _imageSegmentations = (ImageSegmentation[]) pParameters.get(IMAGE_SEGMENTATIONS);
        }
        catch (Exception e) {}
        try {
            // A missing key likewise sets null here.
            _imageSegmentationConfigObjects = (ArrayList<SegmentationConfigObject>) pParameters.get(IMAGE_SEGMENTATIONS_CONFIG);
        }
        catch (Exception e) {}
        try {
            _pixelSize = Numbers.getDouble(pParameters.get(PIXEL_SIZE).toString());
        }
        catch (Exception e) {}
        try {
            _classificationInclude = ParametersUtils.getClassificationClasses(pParameters.get(CLASSIFICATION_INCLUDE).toString());
        }
        catch (Exception e) {}
        try {
            _classificationExclude = ParametersUtils.getClassificationClasses(pParameters.get(CLASSIFICATION_EXCLUDE).toString());
        }
        catch (Exception e) {}
        try {
            _maxSearchDistance = Numbers.getDouble(pParameters.get(MAX_SEARCH_DISTANCE).toString());
        }
        catch (Exception e) {}
        try {
            // The current value goes in as the second argument of Numbers.getBoolean, as for the
            // other boolean settings and the integer below.
            _selectByLineOfSight = Numbers.getBoolean(pParameters.get(SELECT_BY_LINE_OF_SIGHT).toString(), _selectByLineOfSight);
        }
        catch (Exception e) {}
        try {
            // Comma-separated list; each item is trimmed and blank items are dropped, so " car,
            // ,tree " gives {"car", "tree"}. An empty string sets null, but a string of only
            // commas and spaces gives an empty array.
            String m = pParameters.get(CLASSES_OF_INTEREST).toString();
            if (m != null && !m.isEmpty()) {
                String[] tab = m.split(",");
                List<String> lList = new ArrayList<>();
                for(String itm : tab) {
                    m = itm.trim();
                    if (m != null && !m.isEmpty()) lList.add(m);
                }
                _classesOfInterest = lList.toArray(new String[lList.size()]);
            }
            else {
                _classesOfInterest = null;
            }
        }
        catch (Exception e) {}
        try {
            _objectThickness = Numbers.getDouble(pParameters.get(OBJECT_THICKNESS).toString());
        }
        catch (Exception e) {}
        try {
            _lineOfSightRadius = Numbers.getDouble(pParameters.get(LINE_OF_SIGHT_RADIUS).toString());
        }
        catch (Exception e) {}
        try {
            _getClusters = Numbers.getBoolean(pParameters.get(GET_CLUSTERS).toString(), _getClusters);
        }
        catch (Exception e) {}
        try {
            _clusterDistance = Numbers.getDouble(pParameters.get(CLUSTER_DISTANCE).toString());
        }
        catch (Exception e) {}
        try {
            _clusterPtsMin = Numbers.getInteger(pParameters.get(CLUSTER_PTS_MIN).toString(), _clusterPtsMin);
        }
        catch (Exception e) {}
        try {
            _filterClustersNotOnTheGround = Numbers.getBoolean(pParameters.get(CLUSTER_FILTER_NOT_ON_GROUND).toString(),
                    _filterClustersNotOnTheGround);
        }
        catch (Exception e) {}
        try {
            _distanceToGroundMax = Numbers.getDouble(pParameters.get(CLUSTER_DIST_TO_GROUND_MAX).toString());
        }
        catch (Exception e) {}
        try {
            _getGroundOutline = Numbers.getBoolean(pParameters.get(GET_GROUND_OUTLINE).toString(), _getGroundOutline);
        }
        catch (Exception e) {}
        try {
            _get3DOutline = Numbers.getBoolean(pParameters.get(GET_3D_OUTLINE).toString(), _get3DOutline);
        }
        catch (Exception e) {}
        try {
            _outlineStep = Numbers.getDouble(pParameters.get(OUTLINE_STEP).toString());
        }
        catch (Exception e) {}
        try {
            _fitRectangle = Numbers.getBoolean(pParameters.get(FIT_RECTANGLE).toString(), _fitRectangle);
        }
        catch (Exception e) {}
    }

    /**
     * Distances are in meters, matching the published units. The defaults are a 10 m search
     * distance, a 0.1 m beam radius and thickness, 0.2 m clustering and outline steps, at least 30
     * points per cluster and 0.5 m to the ground. _imageSegmentationConfigObjects is left
     * unchanged.
     */
    @Override
    public void reset() {
        _targetDirPath = null;
        _targetCRS = null;
        _extensionDir = null;
        _imageSegmentations = null;
        _pixelSize = 0.0;
        _classificationInclude = null;
        _classificationExclude = null;
        _maxSearchDistance = 10.0;
        _selectByLineOfSight = false;
        _classesOfInterest = null;
        // This value is neither read from the map nor published, so it stays true unless a
        // subclass sets it.
        _mergeClassesFromDifferentDetectors = true;
        _objectThickness = 0.1;
        _lineOfSightRadius = 0.1;
        _getClusters = true;
        _clusterDistance = 0.2;
        _clusterPtsMin = 30;
        _filterClustersNotOnTheGround = false;
        _distanceToGroundMax = 0.5;
        _getGroundOutline = true;
        _get3DOutline = true;
        _outlineStep = 0.2;
        _fitRectangle = false;
    }

    /**
     * The TreeMap orders the options by key name. Target path, CRS, extension directory,
     * segmentations and the line-of-sight switch are not exported. Null arrays are written as
     * empty strings.
     */
    protected TreeMap<String,Object> getWriteOptions() {
        TreeMap<String,Object> lWriteOptions = new TreeMap<>();
        lWriteOptions.put(PIXEL_SIZE, _pixelSize);
        if (_classificationInclude == null)
            lWriteOptions.put(CLASSIFICATION_INCLUDE, "");
        else
            lWriteOptions.put(CLASSIFICATION_INCLUDE, joinList(_classificationInclude));

        if (_classificationExclude == null)
            lWriteOptions.put(CLASSIFICATION_EXCLUDE, "");
        else
            lWriteOptions.put(CLASSIFICATION_EXCLUDE, joinList(_classificationExclude));

        lWriteOptions.put(MAX_SEARCH_DISTANCE, _maxSearchDistance);

        if (_classesOfInterest == null)
            lWriteOptions.put(CLASSES_OF_INTEREST, "");
        else
            lWriteOptions.put(CLASSES_OF_INTEREST, joinList(_classesOfInterest));

        lWriteOptions.put(OBJECT_THICKNESS, _objectThickness);
        lWriteOptions.put(LINE_OF_SIGHT_RADIUS, _lineOfSightRadius);
        lWriteOptions.put(GET_CLUSTERS, _getClusters);
        lWriteOptions.put(CLUSTER_DISTANCE, _clusterDistance);
        lWriteOptions.put(CLUSTER_PTS_MIN, _clusterPtsMin);
        lWriteOptions.put(CLUSTER_FILTER_NOT_ON_GROUND, _filterClustersNotOnTheGround);
        lWriteOptions.put(CLUSTER_DIST_TO_GROUND_MAX, _distanceToGroundMax);
        lWriteOptions.put(GET_GROUND_OUTLINE, _getGroundOutline);
        lWriteOptions.put(GET_3D_OUTLINE, _get3DOutline);
        lWriteOptions.put(OUTLINE_STEP, _outlineStep);
        lWriteOptions.put(FIT_RECTANGLE, _fitRectangle);

        return lWriteOptions;
    }

    /** Joins the values with commas, the list form read back by setDetectionParameters. */
    private static String joinList(Object[] pValues) {
        StringBuilder lBuilder = new StringBuilder();
        for (int i = 0; i < pValues.length; i++) {
            if (i > 0) lBuilder.append(',');
            lBuilder.append(pValues[i]);
        }
        return lBuilder.toString();
    }
}
