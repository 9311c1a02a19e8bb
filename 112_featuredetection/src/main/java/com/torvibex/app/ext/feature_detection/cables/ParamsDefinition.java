package com.torvibex.app.ext.feature_detection.cables;

import com.torvibex.detection.DetectionParameters;

/**
 * Definition of the parameters of the cable detection: the keys under which they are passed.
 */
public class ParamsDefinition {

    /** The largest distance of a cable point from the cable line (m). */
    protected static String MAXDISTPTSCABLE = "cabledetector.max_distance_points_cable";

    /** The largest share of points near a cable stretch that do not belong to it (%). */
    protected static String MAXPERCENTNOISE = "cabledetector.max_percent_noise";

    /** The length of the stretches a cable is followed in (m). */
    protected static String SEGMENT_LENGTH = "cabledetector.segment_length";

    /** The distance that joins two points of one cable cluster (m). */
    protected static String CLUSTER_DIST = "cabledetector.cluster_distance";

    /** The fewest points of a cable cluster (#). */
    protected static String CLUSTER_PTS_MIN = "cabledetector.cluster_points_min";

    /** The longest cable followed in each direction (m). */
    protected static String MAX_LENGTH = "cabledetector.max_length";

    /** Whether the cables parallel to the detected one are detected too. */
    protected static String DETECT_PARALLEL = DetectionParameters.DETECT_PARALLEL_CABLES;

    /** Whether a selection file of the cable points is written. */
    protected static String GET_SELECTION = "cabledetector.get_selection";

    /** Whether a point cloud of the cable points is written. */
    protected static String GET_POINT_CLOUD = "cabledetector.get_point_cloud";

    /** The selection file (.ops) to write. */
    protected static String TARGET_SELECTION = DetectionParameters.SELECTION_OPS_PATH;

    /** The classification classes included in the analysis. */
    protected static String CLASSIFICATION_INCLUDE = "detector.classification_classes_include";

    /** The classification classes excluded from the analysis. */
    protected static String CLASSIFICATION_EXCLUDE = "detector.classification_classes_exclude";

    /** The selection that defines the point cloud to analyse. */
    protected static String POINT_CLOUD_SELECTION = DetectionParameters.POINT_CLOUD_SELECTION;

    /** @return every key */
    protected static String[] getKeys() {
        return new String[] {MAXDISTPTSCABLE, MAXPERCENTNOISE, SEGMENT_LENGTH, CLUSTER_DIST, CLUSTER_PTS_MIN, MAX_LENGTH,
                DETECT_PARALLEL, GET_SELECTION, GET_POINT_CLOUD, TARGET_SELECTION, CLASSIFICATION_INCLUDE,
                CLASSIFICATION_EXCLUDE, POINT_CLOUD_SELECTION};
    }
}
