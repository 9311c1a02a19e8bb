package com.torvibex.app.ext.feature_detection.boxes;

import com.torvibex.detection.DetectionParameters;

/**
 * Definition of the parameters of the box detection: the keys under which they are passed and
 * the box options.
 */
public class ParamsDefinition {

    /** Key: what the box gives (one of the options below). */
    protected static String BOX_OPTION = DetectionParameters.BOX_OPTION;
    /** Option: the area at the top of the points. */
    protected static String BOX_OPTION_1_GET_TOP = DetectionParameters.BOX_OPTION_GET_TOP;
    /** Option: the area at the bottom of the points. */
    protected static String BOX_OPTION_2_GET_BOTTOM = DetectionParameters.BOX_OPTION_GET_BOTTOM;
    /** Option: the box from the bottom to the top of the points. */
    protected static String BOX_OPTION_3_GET_TOP_BOTTOM = DetectionParameters.BOX_OPTION_GET_TOP_BOTTOM;
    /** Option: the point at the top of the points. */
    protected static String BOX_OPTION_4_GET_TOP_COORD = DetectionParameters.BOX_OPTION_GET_TOP_COORD;
    /** Option: the point at the bottom of the points. */
    protected static String BOX_OPTION_5_GET_BOTTOM_COORD = DetectionParameters.BOX_OPTION_GET_BOTTOM_COORD;

    /** Key: whether the ground is cleared from a box selection. */
    protected static String CLEAR_GROUND = DetectionParameters.BOX_CLEAR_GROUND;
    /** Key: the point clouds (PointCloudPointer[]) to make a box of each. */
    protected static String POINT_CLOUD_POINTERS = DetectionParameters.POINT_CLOUD_POINTERS;
    /** Key: the point cloud selections (PointCloudSelectionPointer[]) to make a box of each. */
    protected static String POINT_CLOUD_SELECTION_POINTERS = DetectionParameters.POINT_CLOUD_SELECTION_POINTERS;
    /** Key: the area data set whose first area makes the box. */
    protected static String AREA_PATH = DetectionParameters.AREAS_PATH;
    /** Key: the selection file (.ops) of the points that make the box. */
    protected static String SELECTION_FILEPATH = DetectionParameters.SELECTION_OPS_PATH;
    /** Key: the file the boxes are written to. */
    protected static String TARGET_FILENAME = DetectionParameters.RESULTS_TARGET_FILENAME;
    /** Key: the CRS the boxes are written in. */
    protected static String TARGET_CRS = DetectionParameters.RESULTS_TARGET_CRS;
    /** Key: the folder of the extension (for the result legends). */
    protected static String EXTENSION_DIR = DetectionParameters.EXTENSION_DIRECTORY;
    /** Key: the thickness of the height slices (m). */
    protected static String SLICE_THICKNESS = "boxdetector.slice_thickness";
    /** Key: the fewest points of a slice that counts. */
    protected static String SLICE_PTS_MIN = "boxdetector.slice_points_min";
    /** Key: the largest height gap inside one object (m). */
    protected static String GAP_MAX = "boxdetector.gap_max";
    /** Key: whether the outline of the selected points is the box outline. */
    protected static String GET_SELECTION_OUTLINE = "boxdetector.get_selection_outline";
    /** Key: the classification classes included in the analysis. */
    protected static String CLASSIFICATION_INCLUDE = "detector.classification_classes_include";
    /** Key: the classification classes excluded from the analysis. */
    protected static String CLASSIFICATION_EXCLUDE = "detector.classification_classes_exclude";
}
