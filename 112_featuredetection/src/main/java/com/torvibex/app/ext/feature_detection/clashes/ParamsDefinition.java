/*
 * Declares the map keys that Params reads and reports for clash detection. Params looks up each
 * setting by one of these strings in setDetectionParameters and uses the same strings as property
 * names in its descriptor lists, so a key changed here changes both sides together. Most keys
 * share the "clashdetector." prefix; the two path keys use "detector." and the output folder uses
 * "detectedFeatures.".
 */
package com.torvibex.app.ext.feature_detection.clashes;

public class ParamsDefinition {

    // NEARNESS PARAMETERS: FOR HITS AND WATCH LIST
    protected static String FLAG_ALL_HITS = "clashdetector.flag_all_hits";
    protected static String NEAR_HITS_INCLUDE = "clashdetector.near_hits_include";
    protected static String NEAR_HITS_MARGIN = "clashdetector.near_hits_margin";
    protected static String WATCH_LIST_INCLUDE = "clashdetector.watch_list_include";
    protected static String WATCH_LIST_MARGIN = "clashdetector.watch_list_margin";
    protected static String CUT_BOTTOM = "clashdetector.cut_bottom";
    // TREATMENTS AND FILTERS
    protected static String CLUSTER_HITS = "clashdetector.cluster_hits";
    protected static String CLUSTER_DISTANCE = "clashdetector.cluster_distance";
    protected static String CLUSTER_PTS_MIN = "clashdetector.cluster_pts_min";
    protected static String INTERPOLATE_ROLL = "clashdetector.interpolate_roll";
    protected static String INTERPOLATION_STEP = "clashdetector.interpolation_step";
    // DETECTION RESULTS
    protected static String SELECTION_PER_TYPE = "clashdetector.selection_per_type";
    protected static String SELECTION_PER_CLUSTER = "clashdetector.selection_per_cluster";
    // OUTPUTS
    protected static String GET_CLASH_OUTLINE = "clashdetector.compute_clash_outline";
    protected static String OUTLINE_STEP = "clashdetector.outline_step";
    protected static String OUTLINE_FIT_RECTANGLE = "clashdetector.outline_fit_rectangle";
    protected static String GET_OUTLINE_PER_CLUSTER = "clashdetector.get_outline_per_cluster";
    protected static String APPLY_POINTCLOUD_CLASSIFICATION = "clashdetector.apply_pointcloud_classification";
    // INPUT SHAPE FILE AND TRAJECTORY FILEPATHS
    protected static String SHAPE_FILEPATH = "detector.shape_path";
    protected static String TRACK_FILEPATH = "detector.trajectory_path";
    // OUTPUT DIRECTORY
    protected static String TARGET_DIRPATH = "detectedFeatures.results_target_dirpath";


}
