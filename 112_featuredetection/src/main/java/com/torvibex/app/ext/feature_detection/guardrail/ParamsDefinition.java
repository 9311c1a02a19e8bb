package com.torvibex.app.ext.feature_detection.guardrail;

import com.torvibex.detection.DetectionParameters;

/**
 * Definition of the parameters of the guardrail detection: the keys under which they are passed.
 */
public class ParamsDefinition {

    /** The half width of the band around the rail axis whose points form the rail (m). */
    protected static String SEARCH_AREA_WIDTH = DetectionParameters.SEARCH_AREA_WIDTH;

    /** The height of the rail band below its top (m). */
    protected static String SEARCH_AREA_HEIGHT = DetectionParameters.SEARCH_AREA_HEIGHT;

    /** The length of the slices the rail is followed in (m). */
    protected static String STEP_LENGTH = "guardraildetector.step_length";

    /** The lowest height of a rail above the ground (m). */
    protected static String MIN_HEIGHT = "guardraildetector.min_height";

    /** The highest height of a rail above the ground (m). */
    protected static String MAX_HEIGHT = "guardraildetector.max_height";

    /** The fewest rail points a slice needs (#). */
    protected static String MIN_POINTS = "guardraildetector.min_points";

    /** The longest gap that still joins two stretches of rail (m). */
    protected static String MAX_GAP = "guardraildetector.max_gap";

    /** The trajectory that gives the rail its direction (a line data set). */
    protected static String TRAJECTORY_PATH = DetectionParameters.TRAJECTORY_PATH;

    /** The classification classes included in the analysis. */
    protected static String CLASSIFICATION_INCLUDE = "detector.classification_classes_include";

    /** The classification classes excluded from the analysis. */
    protected static String CLASSIFICATION_EXCLUDE = "detector.classification_classes_exclude";

    /** The class or classes that define the point cloud to analyse. */
    protected static String POINT_CLOUD_SELECTION = DetectionParameters.POINT_CLOUD_SELECTION;

    /** @return every key */
    protected static String[] getKeys() {
        return new String[] {SEARCH_AREA_WIDTH, SEARCH_AREA_HEIGHT, STEP_LENGTH, MIN_HEIGHT, MAX_HEIGHT, MIN_POINTS,
                MAX_GAP, TRAJECTORY_PATH, CLASSIFICATION_INCLUDE, CLASSIFICATION_EXCLUDE, POINT_CLOUD_SELECTION};
    }
}
