package com.torvibex.app.ext.feature_detection.crosswalks;

import com.torvibex.detection.DetectionParameters;

/**
 * Definition of the parameters of the crosswalk detection: the keys under which the program (or a
 * command line) passes them.
 */
public class ParamsDefinition {

    /** The width of one stripe (m). */
    protected static String STRIPE_SIZE = DetectionParameters.STRIPE_SIZE;

    /** The space between two stripes (m). */
    protected static String SPACE_SIZE = DetectionParameters.SPACE_SIZE;

    /** The stripe length of a generic crosswalk (m). */
    protected static String DEFAULT_LENGTH = DetectionParameters.DEFAULT_LENGTH;

    /** The half width of the search area around the user line (m). */
    protected static String SEARCH_RADIUS = "crosswalkdetector.search_radius";

    /** The step of the repositioning along the crosswalk (m). */
    protected static String STEP_XY = "crosswalkdetector.step_xy";

    /** The largest rotation tried while repositioning (degrees). */
    protected static String MAX_ANGLE = "crosswalkdetector.max_angle";

    /** The rotation step while repositioning (degrees). */
    protected static String STEP_ANGLE = "crosswalkdetector.step_angle";

    /** The radius of the points around a stripe corner that give its elevation (m). */
    protected static String CONTEXT_RADIUS = "crosswalkdetector.context_radius";

    /** The height margin around the user coordinates that keeps the ground points (m). */
    protected static String MARGIN_GROUND = "crosswalkdetector.margin_ground";

    /** Whether a generic crosswalk is made from the user line instead of a detected one. */
    protected static String RETURN_GENERIC = "crosswalkdetector.return_generic";

    /** Whether each stripe is returned as its own feature. */
    protected static String RETURN_STRIPES = "crosswalkdetector.return_stripes";

    /** The classification classes included in the analysis. */
    protected static String CLASSIFICATION_INCLUDE = "detector.classification_classes_include";

    /** The classification classes excluded from the analysis. */
    protected static String CLASSIFICATION_EXCLUDE = "detector.classification_classes_exclude";

    /** The class or classes that define the point cloud to analyse. */
    protected static String POINT_CLOUD_SELECTION = DetectionParameters.POINT_CLOUD_SELECTION;

    /** Every key, in the order the command line reads them. */
    protected static String[] getKeys() {
        return new String[] {STRIPE_SIZE, SPACE_SIZE, DEFAULT_LENGTH, SEARCH_RADIUS, STEP_XY, MAX_ANGLE, STEP_ANGLE,
                CONTEXT_RADIUS, MARGIN_GROUND, RETURN_GENERIC, RETURN_STRIPES, CLASSIFICATION_INCLUDE,
                CLASSIFICATION_EXCLUDE, POINT_CLOUD_SELECTION};
    }
}
