package com.torvibex.app.ext.feature_detection.ghosts;

import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.tool.argument.Arguments;

import java.util.HashMap;
import java.util.Map;

/**
 * Parameters of the algorithm, including the default values.
 */
public class Params {

    /**
     * Default target pixel size of the DEM, in meters.
     */
    public static double _dem_pixelSize = com.torvibex.app.ext.feature_detection.dem.Params.PIXEL_SIZE_DEFAULT;

    /**
     * Value to which invalid pixels are set.
     */
    public static double _dem_invalidValue = com.torvibex.app.ext.feature_detection.dem.Params.INVALID_VALUE_DEFAULT;

    /**
     * Remove non horizontal
     */
    public static boolean _dem_removeNonHorizontal = com.torvibex.app.ext.feature_detection.dem.Params.REMOVE_NON_HORIZONTAL_DEFAULT;

    /**
     * Thickness (maximum vertical distance from one horizontal "floor" to the following) of the floors to be removed, in meters.
     */
    public static double _dem_noiseThickness = com.torvibex.app.ext.feature_detection.dem.Params.NOISE_THICKNESS_DEFAULT;

    /**
     * Remove car roofs
     */
    public static boolean _dem_removeCarRoofs = com.torvibex.app.ext.feature_detection.dem.Params.REMOVE_CAR_ROOFS_DEFAULT;

    /**
     * Horizontal radius of the neighborhood of each point, in pixels.
     */
    public static int _dem_horizontalNeighborhood = com.torvibex.app.ext.feature_detection.dem.Params.HORIZONTAL_NEIGHBORHOOD_DEFAULT;

    /**
     * Vertical radius of the neighborhood of each point, in meters.
     */
    public static double _dem_verticalNeighborhood = com.torvibex.app.ext.feature_detection.dem.Params.VERTICAL_NEIGHBORHOOD_DEFAULT;

    /**
     * Fill gaps
     */
    public static boolean _dem_fillGaps = com.torvibex.app.ext.feature_detection.dem.Params.FILL_GAPS_DEFAULT;

    /**
     * Value of interest for the DEM generation
     */
    public static int _dem_valueOfInterest = com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_LOWEST;

    /**
     * Default target directory path of the DEM creation algorithm.
     */
    public static String _dem_targetDirPath = null;

    /**
     * File path of the DEM.
     */
    protected static String _dem_file_path = null;

    /**
     * Ground height, assumed to be fixed.
     */
    protected static double _fixedGroundHeight = 0.0;

    /**
     * Acceptable offset, under the ground level, to consider an elevation point
     * as being an artifact, in meters.
     */
    protected static double _groundOffsetMin = 0.1;

    /**
     * Limits of acceptable offset, under the ground level, to consider an
     * elevation point as being an artifact, in meters. Used when slopes or
     * uneven ground levels make a point be recorded at a slightly vertical
     * offset to its neighbors. The same limit applies for vertical offset above
     * the ground level.
     */
    protected static double _groundOffsetMax = 4.0;

    /**
     * Get the definition list of the detection properties from the DEM parameters.
     *
     * @return List of the detection properties.
     */
    public static DetectionPropertyDefinition[] getDetectionPropertyList_FromDEMParameters() {

        // Builds the property list for the mode that generates a DEM from its parameters. Default
        // values are read from the static fields at call time, so changes made to those fields
        // before the call appear in the returned list. The remove-non-horizontal,
        // remove-car-roofs, fill-gaps, invalid-value and value-of-interest settings are not
        // exposed here.
        return new DetectionPropertyDefinition[]{

                new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.PIXEL_SIZE, "7", _dem_pixelSize, "m", true),
                new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.NOISE_THICKNESS, "7", _dem_noiseThickness, "m", true),
                new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.HORIZONTAL_NEIGHBORHOOD, "7", _dem_horizontalNeighborhood, "px", true),
                new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.VERTICAL_NEIGHBORHOOD, "7", _dem_verticalNeighborhood, "m", true),
                new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.DEM_TARGET_DIRPATH, "9", _dem_targetDirPath, null, false),
                new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.GROUND_OFFSET_MIN, "7", _groundOffsetMin, "m", true),
                new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.GROUND_OFFSET_MAX, "7", _groundOffsetMax, "m", true),
                new DetectionPropertyDefinition("automated", "algorithm", null, "detector.classification_classes_include", "104", "", null, true, false, null, null),
                new DetectionPropertyDefinition("automated", "algorithm", null, "detector.classification_classes_exclude", "104", "", null, true, false, null, null) };
    }

    /**
     * Get the definition list of the detection properties from a given DEM file.
     *
     * @return List of the detection properties.
     */
    public static DetectionPropertyDefinition[] getDetectionPropertyList_FromDEMFile() {

        // Property list for the mode that reads an existing DEM file. The file path replaces all
        // DEM-generation settings, while the ground offsets and the classification include/exclude
        // entries stay the same as in the other two lists.
        return new DetectionPropertyDefinition[]{

                new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.DEM_FILE_PATH, "9", _dem_file_path, null, false),
                new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.GROUND_OFFSET_MIN, "7", _groundOffsetMin, "m", true),
                new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.GROUND_OFFSET_MAX, "7", _groundOffsetMax, "m", true),
                new DetectionPropertyDefinition("automated", "algorithm", null, "detector.classification_classes_include", "104", "", null, true, false, null, null),
                new DetectionPropertyDefinition("automated", "algorithm", null, "detector.classification_classes_exclude", "104", "", null, true, false, null, null) };
    }

    /**
     * Get the definition list of the detection properties for a fixed ground height.
     *
     * @return List of the detection properties.
     */
    public static DetectionPropertyDefinition[] getDetectionPropertyList_FromFixedGroundHeight() {

        // Property list for the mode that uses one ground height for every point. The
        // ground-offset limits still apply around that height.
        return new DetectionPropertyDefinition[]{

                new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.FIXED_GROUND_HEIGHT, "7", _fixedGroundHeight, null, true),
                new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.GROUND_OFFSET_MIN, "7", _groundOffsetMin, "m", true),
                new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.GROUND_OFFSET_MAX, "7", _groundOffsetMax, "m", true),
                new DetectionPropertyDefinition("automated", "algorithm", null, "detector.classification_classes_include", "104", "", null, true, false, null, null),
                new DetectionPropertyDefinition("automated", "algorithm", null, "detector.classification_classes_exclude", "104", "", null, true, false, null, null) };

    }

    /**
     * Collects the DEM-mode values under the same keys used in the property list. The
     * classification include/exclude entries are not copied into the map.
     */
    protected static Map<String, Object> getParametersFromDEMParams(Arguments arguments) {
        Map<String, Object> map = new HashMap<String, Object>();

        // Each key is read in its own try block, so a failed lookup leaves only that key out of
        // the map and the remaining reads still run. A null value returned without an exception is
        // stored as a null entry, which HashMap allows.
        try {
            map.put(ParamsDefinition.PIXEL_SIZE, arguments.getValue(ParamsDefinition.PIXEL_SIZE));
        } catch (Exception e) {
            // Ignore
        }
        try {
            map.put(ParamsDefinition.NOISE_THICKNESS, arguments.getValue(ParamsDefinition.NOISE_THICKNESS));
        } catch (Exception e) {
            // Ignore
        }
        try {
            map.put(ParamsDefinition.HORIZONTAL_NEIGHBORHOOD, arguments.getValue(ParamsDefinition.HORIZONTAL_NEIGHBORHOOD));
        } catch (Exception e) {
            // Ignore
        }
        try {
            map.put(ParamsDefinition.VERTICAL_NEIGHBORHOOD, arguments.getValue(ParamsDefinition.VERTICAL_NEIGHBORHOOD));
        } catch (Exception e) {
            // Ignore
        }
        try {
            map.put(ParamsDefinition.DEM_TARGET_DIRPATH, arguments.getValue(ParamsDefinition.DEM_TARGET_DIRPATH));
        } catch (Exception e) {
            // Ignore
        }
        try {
            map.put(ParamsDefinition.GROUND_OFFSET_MIN, arguments.getValue(ParamsDefinition.GROUND_OFFSET_MIN));
        } catch (Exception e) {
            // Ignore
        }
        try {
            map.put(ParamsDefinition.GROUND_OFFSET_MAX, arguments.getValue(ParamsDefinition.GROUND_OFFSET_MAX));
        } catch (Exception e) {
            // Ignore
        }
        // Keys that failed to read are absent rather than mapped to defaults, so the caller gets
        // an empty map if every lookup fails.
        return map;
    }

    /**
     * Same per-key tolerant reading for fixed-ground mode. Only the ground height and the two
     * offset limits are collected.
     */
    protected static Map<String, Object> getParametersFromFixedGroundHeight(Arguments arguments) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            map.put(ParamsDefinition.FIXED_GROUND_HEIGHT, arguments.getValue(ParamsDefinition.FIXED_GROUND_HEIGHT));
        } catch (Exception e) {
            // Ignore
        }
        try {
            map.put(ParamsDefinition.GROUND_OFFSET_MIN, arguments.getValue(ParamsDefinition.GROUND_OFFSET_MIN));
        } catch (Exception e) {
            // Ignore
        }
        try {
            map.put(ParamsDefinition.GROUND_OFFSET_MAX, arguments.getValue(ParamsDefinition.GROUND_OFFSET_MAX));
        } catch (Exception e) {
            // Ignore
        }
        // As above, a missing key means its lookup threw an exception, and no default value is
        // substituted.
        return map;
    }

}
