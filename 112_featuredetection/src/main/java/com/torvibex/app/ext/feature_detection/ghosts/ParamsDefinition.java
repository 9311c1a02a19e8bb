/*
 * Holds the string keys that Params uses both to read values from Arguments and to label detection
 * properties and result-map entries. The DEM-related keys reuse the names defined by the DEM
 * algorithm's Params, so one name serves both algorithms, while the ground and path keys are
 * specific to this detector.
 */
package com.torvibex.app.ext.feature_detection.ghosts;

/**
 * Names of the hard-coded parameters used by the algorithm.
 */
public class ParamsDefinition {
    /**
     * These fields are static but not final, so reassigning one changes the key used by every
     * later lookup in Params.
     */
    protected static String PIXEL_SIZE = com.torvibex.app.ext.feature_detection.dem.Params.PIXEL_SIZE;

    protected static String INVALID_VALUE = com.torvibex.app.ext.feature_detection.dem.Params.TARGET_INVALID_VALUE;

    protected static String REMOVE_NON_HORIZONTAL = com.torvibex.app.ext.feature_detection.dem.Params.REMOVE_NON_HORIZONTAL;

    protected static String NOISE_THICKNESS = com.torvibex.app.ext.feature_detection.dem.Params.NOISE_THICKNESS;

    protected static String REMOVE_CAR_ROOFS = com.torvibex.app.ext.feature_detection.dem.Params.REMOVE_CAR_ROOFS;

    protected static String HORIZONTAL_NEIGHBORHOOD = com.torvibex.app.ext.feature_detection.dem.Params.HORIZONTAL_NEIGHBORHOOD;

    protected static String VERTICAL_NEIGHBORHOOD = com.torvibex.app.ext.feature_detection.dem.Params.VERTICAL_NEIGHBORHOOD;

    protected static String FILL_GAPS = com.torvibex.app.ext.feature_detection.dem.Params.FILL_GAPS;

    protected static String VALUE_OF_INTEREST = com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST;

    protected static String DEM_TARGET_DIRPATH = "detector.dem_dir_path";

    public static String demTargetFileName = "pointcloud_dem.omi";

    protected static String DEM_FILE_PATH = "detector.dem_file_path";

    protected static String FIXED_GROUND_HEIGHT = "detector.fixed_ground_height";

    /**
     * The key text "detector.ground_margin" does not follow the field name; Params reads and
     * stores the minimum ground offset under this exact string.
     */
    protected static String GROUND_OFFSET_MIN = "detector.ground_margin";

    protected static String GROUND_OFFSET_MAX = "detector.ground_offset_max";
}
