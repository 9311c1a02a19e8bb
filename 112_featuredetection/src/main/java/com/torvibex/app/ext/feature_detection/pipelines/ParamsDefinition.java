/*
 * Supplies the property keys under which Params lists its definitions and reads values back from
 * the incoming map.
 */
package com.torvibex.app.ext.feature_detection.pipelines;

public class ParamsDefinition {
/**
 * Most keys use the pipelinedetector prefix; SNAP_MEASUREMENT, the classification keys and
 * POINT_CLOUD_SELECTION use the shared detector prefix. The fields are static but not final, so
 * reassigning one at run time changes both what Params lists and what it reads.
 */
protected static  String SEARCH_RADIUS = "pipelinedetector.search_radius";
protected static  String PLANE_THICKNESS = "pipelinedetector.plane_thickness";
protected static  String PROX_DIST = "pipelinedetector.prox_dist";
protected static  String STEP = "pipelinedetector.step";
protected static  String FIT_CIRCLE = "pipelinedetector.fit_circle";
protected static  String MATCH_PROFILE_MIN = "pipelinedetector.match_profile_min";
protected static  String REPOS_DIST_MAX = "pipelinedetector.repos_dist_max";
protected static  String SNAP_MEASUREMENT = "detector.snap_measurement";
protected static  String ARC_DISTANCE = "pipelinedetector.arc_distance";
protected static  String LINEAR_SEGMENTS = "pipelinedetector.linear_segments";
protected static  String INCLINATION_MAX = "pipelinedetector.inclination_max";
protected static  String SMOOTH_LINE_MARGIN = "pipelinedetector.smooth_margin";
/** Whether the mean inclination of the straight segments is given with the pipeline. */
protected static  String PRINT_INCLINATION = "pipelinedetector.print_inclination";


protected static  String CLASSIFICATION_INCLUDE = "detector.classification_classes_include";
protected static  String CLASSIFICATION_EXCLUDE = "detector.classification_classes_exclude";
/**
 * POINT_CLOUD_SELECTION and the keys from PRINT_TOP_LINE through PRINT_LINE_AS_POINTS are read by
 * Params.setDetectionParameters but are not among the definitions Params lists.
 */
protected static  String POINT_CLOUD_SELECTION = "detector.point_cloud_selection";
    protected static  String PRINT_TOP_LINE = "pipelinedetector.print_top_line";
protected static  String PRINT_CENTER_LINE = "pipelinedetector.print_central_line";
protected static  String PRINT_BOTTOM_LINE = "pipelinedetector.print_bottom_line";
protected static  String PRINT_LINE_AS_POINTS = "pipelinedetector.print_central_line_as_points";
}
