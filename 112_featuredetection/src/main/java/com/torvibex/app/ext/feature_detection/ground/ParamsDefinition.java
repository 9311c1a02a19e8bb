package com.torvibex.app.ext.feature_detection.ground;

import com.torvibex.detection.DetectionParameters;

/**
 * Keys of the ground detector's settings in the detection property map.
 */
public class ParamsDefinition {

    /** Keep the ground points (true) or the points above the ground (false). */
    public static String KEEP_GROUND = DetectionParameters.KEEP_GROUND;
    /** Use the advanced settings below; without them the defaults apply. */
    public static String ADVANCED_SETTINGS = DetectionParameters.ADVANCED_SETTINGS;
    /** Height of the ground surface above the lowest points of a cell (m). */
    public static String VERTICAL_OFFSET = "grounddetector.vertical_offset";
    /** Thickness of the ground layer (m). */
    public static String GROUND_THICKNESS = "grounddetector.ground_thickness";
    /** Size of the cells of the ground grid (m); 0 chooses it from the extent. */
    public static String GRID_CELL_SIZE = "grounddetector.grid_cell_size";
    /** Find a ground plane and ignore points well below it. */
    public static String DETECT_GROUND_PLANE = "grounddetector.detect_ground_plane";
    /** Largest inclination of the ground plane (degrees). */
    public static String GROUND_INCLINATION_MAX = "grounddetector.ground_inclination_max";
    /** Check from the lowest points and height ranges whether a cell holds ground at all. */
    public static String CHECK_IF_THERE_IS_GROUND = "grounddetector.check_ground";
    /** Work in square sections of SECTION_SIZE. */
    public static String DIVIDE_INTO_SECTIONS = "grounddetector.divide_into_sections";
    /** Size of the sections (m). */
    public static String SECTION_SIZE = "grounddetector.section_size";
    /** Classes to consider (comma separated), or none for all. */
    public static String CLASSIFICATION_INCLUDE = DetectionParameters.CLASSIFICATION_CLASSES_INCLUDE;
    /** Classes to leave out (comma separated). */
    public static String CLASSIFICATION_EXCLUDE = DetectionParameters.CLASSIFICATION_CLASSES_EXCLUDE;
}
