package com.torvibex.app.ext.feature_detection.fences;

import com.torvibex.detection.DetectionParameters;

/**
 * Definition of the parameters of the fence detection: the keys under which they are passed.
 */
public class ParamsDefinition {

    /** The distance between two profiles of the fence (m). */
    protected static String SEGMENTS_LENGTH = "fencedetector.segments_length";

    /** The largest shift of a profile from the previous one (m). */
    protected static String MAX_STEP = "fencedetector.max_step";

    /** The step of the shifts tried when fitting a profile (m). */
    protected static String STEP = "fencedetector.step";

    /** The size of the box around the top of the fence in a profile (m). */
    protected static String SIZE_INNER = "fencedetector.size_inner";

    /** The distance that joins two points of one fence (m). */
    protected static String PROX_DIST = "fencedetector.proximity_distance";

    /** The longest fence followed from the start in each direction (m). */
    protected static String MAX_LENGTH = "fencedetector.max_length";

    /** The classification classes included in the analysis. */
    protected static String CLASSIFICATION_INCLUDE = "detector.classification_classes_include";

    /** The classification classes excluded from the analysis. */
    protected static String CLASSIFICATION_EXCLUDE = "detector.classification_classes_exclude";

    /** The class or classes that define the point cloud to analyse. */
    protected static String POINT_CLOUD_SELECTION = DetectionParameters.POINT_CLOUD_SELECTION;

    /** @return every key */
    protected static String[] getKeys() {
        return new String[] {SEGMENTS_LENGTH, MAX_STEP, STEP, SIZE_INNER, PROX_DIST, MAX_LENGTH, CLASSIFICATION_INCLUDE,
                CLASSIFICATION_EXCLUDE, POINT_CLOUD_SELECTION};
    }
}
