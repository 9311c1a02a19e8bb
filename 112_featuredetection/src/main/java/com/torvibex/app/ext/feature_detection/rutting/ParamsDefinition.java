/*
 * Holds the map keys that Params.setDetectionParameters looks up, one for each setting. Five of
 * them (MIN_ANGLE, GRID_CELL_SIZE, MARGIN_LEFT_MAX, MARGIN_RIGHT_MAX and GET_CLUSTERS) also name
 * the properties listed by Params.getDetectionPropertyList. Changing a string changes which map
 * entry is read. A key missing from the map leaves its field at the current value, so a misspelt
 * key silently keeps the default.
 */
package com.torvibex.app.ext.feature_detection.rutting;

/**
 * The keys of the rutting detection parameters.
 */
public final class ParamsDefinition {

	/**
	 * Only constants, so no instances are made.
	 */
	private ParamsDefinition() {
	}

	/**
	 * These six keys are read as strings, and none of them carries the rutting_detector prefix.
	 */
	public static final String TARGET_DIRECTORY = "detectedFeatures.results_target_dirpath";
	public static final String TARGET_CRS = "detector.results_target_crs";
	public static final String EXTENSION_DIRECTORY = "detector.extension_directory";
	public static final String TRAJECTORY_PATH = "detector.trajectory_path";
	public static final String TRAJECTORY_AREAS_PATH = "detector.trajectory_areas_path";
	public static final String AREAS_OF_INTEREST_PATH = "detector.areas_path";

	/**
	 * Read as numbers in metres.
	 */
	public static final String MARGIN_LEFT_MIN = "rutting_detector.margin_left_min";
	public static final String MARGIN_LEFT_MAX = "rutting_detector.margin_left_max";
	public static final String MARGIN_RIGHT_MIN = "rutting_detector.margin_right_min";
	public static final String MARGIN_RIGHT_MAX = "rutting_detector.margin_right_max";
	public static final String TRAJECTORY_SECTION_SIZE = "rutting_detector.trajectory_section_size";

	/**
	 * The value under this key is truncated to an int by Params.
	 */
	public static final String ANGLE_OF_INTEREST = "rutting_detector.angle_of_interest";
	public static final String MIN_ANGLE = "rutting_detector.min_angle";
	public static final String GRID_CELL_SIZE = "rutting_detector.grid_cell_size";
	public static final String WIN_PARALLEL = "rutting_detector.window_parallel";
	public static final String WIN_PERPENDICULAR = "rutting_detector.window_perpendicular";
	public static final String MIN_POINTS_CONTEXT = "rutting_detector.min_points_context";
	public static final String GROUND_OFFSET = "rutting_detector.ground_offset";
	public static final String GROUND_THICKNESS = "rutting_detector.ground_thickness";

	/**
	 * GET_CLUSTERS and the SAVE keys are read as flags; CLUSTERING_MIN_CELLS is truncated to an
	 * int.
	 */
	public static final String GET_CLUSTERS = "rutting_detector.get_clusters";
	public static final String CLUSTERING_MIN_CELLS = "rutting_detector.clustering_min_cells";
	public static final String SAVE_OPA_PER_AREA = "rutting_detector.save_opa_per_area";
	public static final String SAVE_OPA_ALL_AREAS = "rutting_detector.save_opa_all_areas";
	public static final String SAVE_OPS_PER_AREA = "rutting_detector.save_ops_per_area";
	public static final String SAVE_OPS_PER_CLUSTER = "rutting_detector.save_ops_per_cluster";
	public static final String SAVE_OPS_RUTTING = "rutting_detector.save_ops_rutting";
}
