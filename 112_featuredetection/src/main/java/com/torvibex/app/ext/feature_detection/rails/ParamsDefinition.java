/*
 * Holds only string constants: the map keys under which the rail detection reads its parameters,
 * and the three values that choose which point of the rail head is kept for the printed rail
 * lines.
 */
package com.torvibex.app.ext.feature_detection.rails;

/**
 * The keys of the rail detection parameters and the choices of the track point kept for the
 * printed rail lines.
 */
public final class ParamsDefinition {

	/**
	 * The private constructor means the class is never instantiated; its members are reached
	 * statically.
	 */
	private ParamsDefinition() {
	}

	/* Inputs. */
	public static final String TARGET_DIR = "detectedFeatures.results_target_dirpath";
	/**
	 * The "detector." prefix, unlike the "rail_detector." keys, matches keys written outside this
	 * detector.
	 */
	public static final String POINT_CLOUD_SELECTION = "detector.point_cloud_selection";
	public static final String TRAJECTORY_PATH = "rail_detector.trajectory_path";
	/**
	 * This string is identical to the reflector parameters' CLASSIFICATION_INCLUDE key, so one map
	 * entry reaches both detections; renaming it here alone would split them.
	 */
	public static final String CLASSIFICATION_INCLUDE = "detector.classification_classes_include";
	/**
	 * Likewise identical to the reflector parameters' exclude key, so the two detections share one
	 * setting.
	 */
	public static final String CLASSIFICATION_EXCLUDE = "detector.classification_classes_exclude";
	public static final String SNAPPED_CENTER_COORDINATE = "rail_detector.snapped_center_coordinate";
	public static final String SNAPPED_CENTER_COORDINATE_CRS = "rail_detector.snapped_center_coordinate_crs";

	/* Geometry of the track. */
	public static final String RAIL_TRACK_WIDTH = "rail_detector.rail_track_width";
	public static final String DISTANCE_TRACKS = "rail_detector.distance_tracks";
	public static final String VARIATION_DIST_TRACKS_MAX = "rail_detector.variation_dist_tracks_max";
	public static final String TRACK_THICKNESS = "rail_detector.track_thickness";
	public static final String RAIL_TRACK_CONTEXT = "rail_detector.rail_track_context";
	public static final String DIFF_Z_MIN = "rail_detector.diff_z_min";
	public static final String EMBEDDED_RAIL = "rail_detector.embedded_rail";
	public static final String REPOS_GROUND_MARGIN_EMBEDDED = "rail_detector.repos_ground_margin_embedded";

	/* Search. */
	public static final String SEGMENT_LENGTH = "rail_detector.segment_length";
	public static final String PLANE_THICKNESS = "rail_detector.plane_thickness";
	public static final String MARGIN_WINDOWS = "rail_detector.margin_windows";
	public static final String MARGIN_WINDOWS_Z = "rail_detector.margin_windows_z";
	public static final String TRACK_PROX_DIST = "rail_detector.track_prox_dist";
	public static final String REPOS_TRACKS_STEP = "rail_detector.repos_tracks_step";
	public static final String REPOS_TRACKS_STEP_MAX = "rail_detector.repos_tracks_step_max";
	public static final String MISSED_SEGMENTS_MAX = "rail_detector.missed_segments_max";
	public static final String TRAJECTORY_STEP = "rail_detector.trajectory_step";
	public static final String TRAJECTORY_FIXED_OFFSET = "rail_detector.trajectory_fixed_offset";
	public static final String SNAPPED_RAIL = "rail_detector.snapped_rail";

	/* Output. */
	public static final String LINE_POINTS_DIST = "rail_detector.line_points_dist";
	public static final String SMOOTH_MARGIN = "rail_detector.smooth_margin";
	/**
	 * The value stored under this key is expected to be one of the three SELECTION_TRACK_POINT_*
	 * strings at the end of this class.
	 */
	public static final String SELECTION_TRACK_POINT = "rail_detector.selection_track_point";
	public static final String PRINT_RAIL_LEFT = "rail_detector.print_rail_left";
	public static final String PRINT_RAIL_RIGHT = "rail_detector.print_rail_right";
	public static final String PRINT_CENTRAL_LINE = "rail_detector.print_central_line";
	public static final String PRINT_CENTRAL_LINE_AS_POINTS = "rail_detector.print_central_line_as_points";

	/** The track point kept: the centre of the rail head. */
	public static final String SELECTION_TRACK_POINT_CENTER = "center";
	/** The track point kept: the inner edge of the rail head (the gauge side). */
	public static final String SELECTION_TRACK_POINT_INSIDE = "inside";
	/** The track point kept: the outer edge of the rail head. */
	public static final String SELECTION_TRACK_POINT_OUTSIDE = "outside";
}
