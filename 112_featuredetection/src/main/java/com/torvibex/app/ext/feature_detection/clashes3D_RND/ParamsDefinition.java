/*
 * Holds the property keys that Params uses both to read values out of the map in
 * setDetectionParameters and to name the definitions it lists. The two classification keys are not
 * kept here.
 */
package com.torvibex.app.ext.feature_detection.clashes3D_RND;

public class ParamsDefinition {

    /**
     * These fields are static but not final. Reassigning one would change the key both where
     * Params reads it and where Params lists it.
     */
    protected  static String FLAG_ALL_HITS = "clashdetector.flag_all_hits";
    protected  static String NEAR_HITS_INCLUDE = "clashdetector.near_hits_include";
    protected  static String NEAR_HITS_MARGIN = "clashdetector.near_hits_margin";
    protected  static String WATCH_LIST_INCLUDE = "clashdetector.watch_list_include";
    protected  static String WATCH_LIST_MARGIN = "clashdetector.watch_list_margin";
    protected  static String CUT_BOTTOM = "clashdetector.cut_bottom";
    protected  static String CLUSTER_HITS = "clashdetector.cluster_hits";
    protected  static String CLUSTER_DISTANCE = "clashdetector.cluster_distance";
    protected  static String CLUSTER_PTS_MIN = "clashdetector.cluster_pts_min";
    protected  static String INTERPOLATE_ROLL = "clashdetector.interpolate_roll";
    protected  static String INTERPOLATION_STEP = "clashdetector.interpolation_step";
    protected  static String SELECTION_PER_TYPE = "clashdetector.selection_per_type";
    protected  static String SELECTION_PER_CLUSTER = "clashdetector.selection_per_cluster";

    protected  static String OUTLINE_STEP = "clashdetector.outline_step";
    protected  static String OUTLINE_FIT_RECTANGLE = "clashdetector.outline_fit_rectangle";
    protected  static String GET_OUTLINE_PER_CLUSTER = "clashdetector.get_outline_per_cluster";

    protected  static String APPLY_POINTCLOUD_CLASSIFICATION = "clashdetector.apply_pointcloud_classification";

    /**
     * The two path keys and TARGET_DIRPATH use prefixes other than clashdetector. Only
     * getDetectionPropertyList lists them, so the measure-function list leaves them out.
     */
    protected  static String SHAPE_FILEPATH = "detector.shape_path";
    protected  static String TRACK_FILEPATH = "detector.trajectory_path";

    protected  static String TARGET_DIRPATH = "detectedFeatures.results_target_dirpath";

}
