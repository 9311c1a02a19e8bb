/*
 * Names the tree detector's settings as string keys of the detection property map, grouped as
 * semi-automated detection, output, inputs of the automated detection and validation, and lists
 * the three crown diameter methods as choice items. Keys owned by the tree detector share the
 * "treedetector." prefix. The rest are set equal to DetectionParameters constants, so they address
 * the same map entries as those shared keys. getCalculationMethods pairs each method constant with
 * a display label, so an item chosen from that list carries one of the three method strings.
 */
package com.torvibex.app.ext.feature_detection.trees;

import com.torvibex.detection.DetectionParameters;
import com.torvibex.tool.layout.ItemHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Keys of the tree detector's settings in the detection property map (also the keys of their
 * descriptions), and the crown diameter calculation methods.
 */
public class ParamsDefinition {

    /* Crown diameter calculation methods (values of CROWN_DIAMETER_CALCULATION). */
    public static final String CROWN_DIAMETER_MEDIAN = "median";
    /**
     * The three method strings are distinct, so a value read back from the crown diameter setting
     * can be matched against exactly one of these constants.
     */
    public static final String CROWN_DIAMETER_AVERAGE = "average";
    public static final String CROWN_DIAMETER_MAX = "max";

    /* Semi-automated detection. */
    public static final String OFFSET_FROM_GROUND = "treedetector.offset_from_ground";
    public static final String SEARCH_RADIUS = "treedetector.search_radius";
    public static final String TRUNK_SLICE_THICKNESS = "treedetector.trunk_slice_thickness";
    public static final String TRUNK_SLICE_HEIGHT = "treedetector.trunk_slice_height";
    public static final String TRUNK_PROX_DIST = "treedetector.trunk_proximity_distance";
    public static final String CIRCLE_FIT_TOLERANCE = "treedetector.circle_fit_tolerance";
    public static final String CROWN_SLICE_THICKNESS = "treedetector.crown_slice_thickness";
    public static final String CROWN_SLICE_HEIGHT = "treedetector.crown_slice_height";
    public static final String CROWN_PTS_MIN = "treedetector.crown_points_min";
    public static final String CROWN_PROX_DIST = "treedetector.crown_proximity_distance";
    public static final String CROWN_MAX_RADIUS = "treedetector.crown_max_radius";
    public static final String CROWN_STEP = "treedetector.crown_step";
    public static final String CROWN_MAX_GAP = "treedetector.crown_max_gap";
    public static final String CROWN_DIAMETER_CALCULATION = "treedetector.crown_diameter_calculation";
    public static final String REL_TRUNK_MAX = "treedetector.relative_trunk_max";
    public static final String REL_TRUNK_MIN = "treedetector.relative_trunk_min";

    /* Output. */
    public static final String GET_SELECTION_PER_FEATURE = DetectionParameters.CREATE_SELECTION_PERFEATURE;
    /**
     * These three keys take their values from DetectionParameters, so the shared constant decides
     * which map entry they address; renaming the field here does not change the entry.
     */
    public static final String TARGET_SELECTION_PATH = DetectionParameters.SELECTION_OPS_PATH;
    public static final String GET_POINT_CLOUD = DetectionParameters.CREATE_POINTCLOUD_FEATURE;
    public static final String DISPLAY_TREE_HEIGHT = "treedetector.display_tree_height";
    public static final String DISPLAY_TREE_DIAMETER = "treedetector.display_tree_diameter";
    public static final String DISPLAY_TRUNK_HEIGHT = "treedetector.display_trunk_height";
    public static final String DISPLAY_TRUNK_DIAMETER = "treedetector.display_trunk_diameter";

    /* Inputs of the automated detection. */
    public static final String POINTS_OF_INTEREST = DetectionParameters.POINTS_PATH;
    /**
     * Every input key from here down to TRAJECTORY_SECTION is set equal to a DetectionParameters
     * constant rather than a tree-specific string.
     */
    public static final String SEED_POINT_POINTERS = DetectionParameters.POINT_CLOUD_SELECTION_POINTERS;
    public static final String AREAS_OF_INTEREST = DetectionParameters.AREAS_PATH;
    public static final String TEST_COORDINATES = DetectionParameters.TEST_COORDINATES;
    public static final String TEST_COORDINATES_CRS = DetectionParameters.TEST_COORDINATES_CRS;
    public static final String TARGET_DIRPATH = DetectionParameters.RESULTS_TARGET_DIRPATH;
    public static final String TARGET_CRS = DetectionParameters.RESULTS_TARGET_CRS;
    public static final String EXTENSION_DIR = DetectionParameters.EXTENSION_DIRECTORY;
    public static final String POINT_CLOUD_SELECTION = DetectionParameters.POINT_CLOUD_SELECTION;
    public static final String TRAJECTORY_PATH = DetectionParameters.TRAJECTORY_PATH;
    public static final String TRAJECTORY_AREAS_PATH = DetectionParameters.TRAJECTORY_AREAS_PATH;
    /**
     * The four horizontal limits to the left and right of the trajectory reuse the shared HOR_
     * keys.
     */
    public static final String TRAJECTORY_LEFT_MIN = DetectionParameters.HOR_LEFT_MIN;
    public static final String TRAJECTORY_LEFT_MAX = DetectionParameters.HOR_LEFT_MAX;
    public static final String TRAJECTORY_RIGHT_MIN = DetectionParameters.HOR_RIGHT_MIN;
    public static final String TRAJECTORY_RIGHT_MAX = DetectionParameters.HOR_RIGHT_MAX;
    public static final String TRAJECTORY_SECTION = DetectionParameters.SEGMENT_SIZE;
    /**
     * From here on the automated inputs are tree-specific keys with the "treedetector." prefix
     * again: ground from trajectory, ground scan band, grid cell, histogram cell, trunk diameter
     * and trunk spacing.
     */
    public static final String GROUND_FROM_TRAJECTORY = "treedetector.ground_from_trajectory";
    public static final String GROUND_SCAN_MIN = "treedetector.ground_scan_min";
    public static final String GROUND_SCAN_MAX = "treedetector.ground_scan_max";
    public static final String GRID_CELL_SIZE = "treedetector.grid_cell_size";
    public static final String GRID_CELL_PTS_MIN = "treedetector.grid_cell_points_min";
    public static final String HISTOGRAM_CELL_SIZE = "treedetector.histogram_cell_size";
    public static final String HISTOGRAM_CELL_PTS_MIN = "treedetector.histogram_cell_points_min";
    public static final String TRUNK_DIAM_MAX = "treedetector.trunk_diameter_max";
    public static final String DIST_BETWEEN_TRUNKS_MIN = "treedetector.distance_between_trunks_min";

    /* Validation. */
    public static final String VALIDATE_TREES = "treedetector.validate_trees";
    /**
     * All validation keys are tree-specific, so they never collide with the shared
     * DetectionParameters entries used above.
     */
    public static final String TRUNK_HEIGHT_MIN = "treedetector.trunk_height_min";
    public static final String TRUNK_OFFSET_FROM_GROUND_MAX = "treedetector.trunk_offset_from_ground_max";
    public static final String TREE_HEIGHT_MIN = "treedetector.tree_height_min";
    public static final String CROWN_DIAM_MIN = "treedetector.crown_diameter_min";
    public static final String TRUNK_CLEAN_NEIGH_PERCENT = "treedetector.trunk_clean_neighbourhood_percent";

    /**
     * The crown diameter calculation methods, for a choice property.
     * @return median, average and maximum
     */
    public static List<ItemHolder> getCalculationMethods() {
        // A new list is built on each call, so a caller that changes it does not affect the list
        // another call returns.
        List<ItemHolder> items = new ArrayList<ItemHolder>();
        // Items are added in the order median, average, maximum; each item holds the stored method
        // constant and the label shown for it.
        items.add(new ItemHolder(CROWN_DIAMETER_MEDIAN, "Median"));
        items.add(new ItemHolder(CROWN_DIAMETER_AVERAGE, "Average"));
        items.add(new ItemHolder(CROWN_DIAMETER_MAX, "Maximum"));
        return items;
    }
}
