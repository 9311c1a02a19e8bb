package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.detection.DetectionParameters;

/**
 * Definition of the parameters of the traffic sign detection: the keys under which they are passed.
 */
public class ParamsDefinition {

    /** A coordinate (or coordinates) of a sign to report on. */
    protected static String TEST_COORDINATES = "trafficsigndetector.test_coordinates";
    /** The CRS of the test coordinates. */
    protected static String TEST_COORDINATES_CRS = "trafficsigndetector.test_coordinates_crs";

    /** The mapping project (its photos show the signs). */
    protected static String PROJECT_LOCATION = DetectionParameters.PROJECT_LOCATION;
    /** The folder of the results. */
    protected static String TARGET_DIRPATH = DetectionParameters.RESULTS_TARGET_DIRPATH;
    /** The CRS of the results. */
    protected static String TARGET_CRS = DetectionParameters.RESULTS_TARGET_CRS;
    /** The file name of the detected signs. */
    protected static String RESULTS_OVF_PATH = DetectionParameters.DETECTED_FEATURES_OVFPATH;
    /** The file name of the sign candidates. */
    protected static String RESULTS_OVF_PATH_CANDIDATES = DetectionParameters.CANDIDATES_OVFPATH;

    /** Whether a selection of the sign points is written. */
    protected static String GET_SELECTION = "trafficsigndetector.get_selection";
    /** The selection file of the sign points (measure function). */
    protected static String TARGET_SELECTION_MF = DetectionParameters.SELECTION_OPS_PATH;
    /** Whether a point cloud of the sign points is written. */
    protected static String GET_POINTCLOUD = "trafficsigndetector.get_pointcloud";

    /** The trajectory the signs are searched along. */
    protected static String TRAJECTORY_PATH = DetectionParameters.TRAJECTORY_PATH;
    /** The areas along the trajectory. */
    protected static String TRAJECTORY_AREAS_PATH = DetectionParameters.TRAJECTORY_AREAS_PATH;
    /** The farthest distance left of the trajectory searched (m). */
    protected static String TRAJECTORY_LEFT_MAX = "trafficsigndetector.trajectory_left_max";
    /** The nearest distance left of the trajectory searched (m). */
    protected static String TRAJECTORY_LEFT_MIN = "trafficsigndetector.trajectory_left_min";
    /** The farthest distance right of the trajectory searched (m). */
    protected static String TRAJECTORY_RIGHT_MAX = "trafficsigndetector.trajectory_right_max";
    /** The nearest distance right of the trajectory searched (m). */
    protected static String TRAJECTORY_RIGHT_MIN = "trafficsigndetector.trajectory_right_min";
    /** The height above the trajectory searched (m). */
    protected static String TRAJECTORY_VERTICAL_UP = "trafficsigndetector.trajectory_vertical_up";
    /** The depth below the trajectory searched (m). */
    protected static String TRAJECTORY_VERTICAL_DOWN = "trafficsigndetector.trajectory_vertical_down";
    /** The seed points the signs are searched around. */
    protected static String SEED_POINTS_PATH = DetectionParameters.POINTS_PATH;
    /** The areas the signs are searched in. */
    protected static String AREAS_PATH = DetectionParameters.AREAS_PATH;
    /** The length of the trajectory sections scanned at once (m). */
    protected static String TRAJECTORY_SECTION = "trafficsigndetector.trajectory_section";

    /** Whether the reflectivity threshold adapts to the brightest points. */
    protected static String ADAPTIVEREFLECTIVITY = "trafficsigndetector.adaptive_reflectivity";
    /** The lowest intensity of a sign point. */
    protected static String MINREFLECTIVITY = "trafficsigndetector.min_reflectivity";
    /** The intensity of points without a value. */
    protected static String NULLREFLECTIVITY = "trafficsigndetector.null_reflectivity";
    /** The number of points that define the highest reflectivity of a cell. */
    protected static String NPTSDEFHIGHREFLECT = "trafficsigndetector.points_define_high_reflectivity";
    /** The distance that joins two points of one sign (m). */
    protected static String PROXDIST = "trafficsigndetector.proximity_distance";
    /** The fewest neighbours of a core point of the clustering. */
    protected static String DBSCANMINPTS = "trafficsigndetector.dbscan_min_points";
    /** The fewest points of a sign. */
    protected static String MINPTSSIGN = "trafficsigndetector.min_points_sign";
    /** The thickness of the height slices (m). */
    protected static String SLICEZSIZE = "trafficsigndetector.slice_z_size";
    /** The largest thickness of a sign (m). */
    protected static String MAXTHICKNESS = "trafficsigndetector.max_thickness";
    /** The smallest height of a sign (m). */
    protected static String SIGNMINZRANGE = "trafficsigndetector.sign_min_z_range";
    /** The smallest width of a sign (m). */
    protected static String SIGNMINWIDTH = "trafficsigndetector.sign_min_width";
    /** The radius around a sign whose points belong to it (m). */
    protected static String NEIGHBORHOOD = "trafficsigndetector.neighborhood";
    /** The largest angle of the sign plane from the vertical (degrees). */
    protected static String TOLERANCEANGLE = "trafficsigndetector.tolerance_angle";
    /** The margin above the ground of the points searched (m). */
    protected static String MARGINGROUND = "trafficsigndetector.margin_ground";
    /** The margin above the ground below which no sign is searched (m). */
    protected static String MARGINABOVEGROUND = "trafficsigndetector.margin_above_ground";

    /** Whether the shape of the sign is detected. */
    protected static String GET_SHAPE = "trafficsigndetector.get_shape";
    /** The cell size of the shape raster (m). */
    protected static String SHAPE_CELL = "trafficsigndetector.shape_cell";
    /** The smallest match of a shape of the library (%). */
    protected static String MIN_MATCH = "trafficsigndetector.min_match";

    /** The class or classes that define the point cloud to analyse. */
    protected static String POINT_CLOUD_SELECTION = DetectionParameters.POINT_CLOUD_SELECTION;
}
