package com.torvibex.app.ext.feature_detection.light_cones;

import com.torvibex.detection.DetectionParameters;

/**
 * Definition of the parameters of the light cone detection: the keys under which they are passed.
 */
public class ParamsDefinition {

    /** The radius around the user point in which the lamp head is searched (m). */
    protected static String SEARCH_RADIUS = "lightconedetector.search_radius";

    /** The distance that joins two points of the lamp head (m). */
    protected static String PROX_DIST = "lightconedetector.proximity_distance";

    /** The radius below the lamp in which the ground is searched (m). */
    protected static String GROUND_RADIUS = "lightconedetector.ground_radius";

    /** The field of view of the lamp: the full opening angle of the cone (degrees). */
    protected static String LAMP_FOV = "lightconedetector.lamp_fov";

    /** Whether the point cloud is coloured by the light of the cones. */
    protected static String GET_COLORIZATION = "lightconedetector.get_colorization";

    /** The attribute file (.opa) of the colours to write. */
    protected static String TARGET_COLORIZATION_PATH = "lightconedetector.target_colorization_path";

    /** The selection file (.ops) of the lit points to write. */
    protected static String TARGET_SELECTION_PATH = DetectionParameters.SELECTION_OPS_PATH;

    /** The classification classes included in the analysis. */
    protected static String CLASSIFICATION_INCLUDE = "detector.classification_classes_include";

    /** The classification classes excluded from the analysis. */
    protected static String CLASSIFICATION_EXCLUDE = "detector.classification_classes_exclude";

    /** The selection that defines the point cloud to analyse. */
    protected static String POINT_CLOUD_SELECTION = DetectionParameters.POINT_CLOUD_SELECTION;

    /** @return every key */
    protected static String[] getKeys() {
        return new String[] {SEARCH_RADIUS, PROX_DIST, GROUND_RADIUS, LAMP_FOV, GET_COLORIZATION, TARGET_COLORIZATION_PATH,
                TARGET_SELECTION_PATH, CLASSIFICATION_INCLUDE, CLASSIFICATION_EXCLUDE, POINT_CLOUD_SELECTION};
    }
}
