package com.torvibex.detection;

import java.awt.Color;

/**
 * Parameters used for point cloud detection
 * 
 */
public final class DetectionParameters {

    /**
     * Algorithm parameters type
     */
    public static final String TYPE_ALGORITHM = "algorithm";
    /**
     * Filtering parameters type
     */
    public static final String TYPE_FILTERING = "filtering";
    /**
     * Output parameters type
     */
    public static final String TYPE_OUTPUT = "output";

    /**
     * Path of the directory where the final results (created datasets) will be stored
     */
    public static final String RESULTS_TARGET_DIRPATH = "detectedFeatures.results_target_dirpath";
    /**
     * Created dataset file name
     */
    public static final String RESULTS_TARGET_FILENAME = "detector.results_target_filename";
    /**
     * Created dataset CRS
     */
    public static final String RESULTS_TARGET_CRS = "detector.results_target_crs";
    /**
     * Created dataset spatial EPSG code
     */
    public static final String RESULTS_TARGET_SPATIAL = "detector.results_target_spatial";

    /**
     * Path to the directory where PointFeatures5D entity templates are stored
     */
    public static final String TEMPLATES_DIR = "detector.templates_directory";
    /**
     * Path to the MobSys Point Selection shapefile
     */
    public static final String SHAPE_PATH = "detector.shape_path";
    /**
     * Path to the trajectory dataset
     */
    public static final String TRAJECTORY_PATH = "detector.trajectory_path";
    /**
     * Path to the trajectory areas dataset
     */
    public static final String TRAJECTORY_AREAS_PATH = "detector.trajectory_areas_path";
    /**
     * Path to the dataset containing areas of interest.<br>
     * The areas of interest are used to describe the ground (to analyze the cluster heights and characteristics, to extract lines, etc.)
     */
    public static final String AREAS_PATH = "detector.areas_path";
    /**
     * Path to the dataset containing lines of interest
     */
    public static final String LINES_PATH = "detector.lines_path";
    /**
     * Path to the dataset containing points of interest
     */
    public static final String POINTS_PATH = "detector.points_path";
    /**
     * Path to the point cloud dataset
     */
    public static final String POINT_CLOUD_PATH = "detector.point_cloud_path";
    /**
     * Path to the digital elevation model file
     */
    public static final String DEM_FILE_PATH = "detector.dem_file_path";
    /**
     * Path to the directory where trajectory digital elevation model files are stored
     */
    public static final String DEM_DIR_PATH = "detector.dem_dir_path";
    /**
     * Location of the selection parent entity
     */
    public static final String PROJECT_LOCATION = "detector.project_location";
    /**
     * Path of the default point cloud selection
     */
    public static final String SELECTION_ALLFEATURES_OPSPATH = "detector.ops_all_path";
    /**
     * File path for writing the point cloud selection
     */
    public static final String SELECTION_OPS_PATH = "detector.ops_path";
    /**
     * Whether a specific point cloud selection must be created for each detected feature
     */
    public static final String POINT_CLOUD_SELECTION = "detector.point_cloud_selection";
    /**
     * Whether a default point cloud selection must be created
     */
    public static final String CREATE_SELECTION_ALLFEATURES = "detector.create_ops_all";
    /**
     * Whether a point cloud feature must be created if the number of points is greater than a specific value
     */
    public static final String CREATE_POINTCLOUD_FEATURE = "detector.create_opc_feature";
    /**
     * Whether a specific point cloud selection must be created for each detected feature
     */
    public static final String CREATE_SELECTION_PERFEATURE = "detector.create_ops_each";
    /**
     * File path for writing the detected features
     */
    public static final String DETECTED_FEATURES_OVFPATH = "detector.results_path";
    /**
     * File path for writing the candidate features
     */
    public static final String CANDIDATES_OVFPATH = "detector.candidate_path";
    /**
     * The coordinates to be used in tests
     */
    public static final String TEST_COORDINATES = "detector.test_coordinates";
    /**
     * CRS of the test coordinates
     */
    public static final String TEST_COORDINATES_CRS = "detector.test_coordinates_crs";
    /**
     * Whether the created measurement lines must snap on the geometry of detected features
     */
    public static final String SNAP_MEASUREMENT = "detector.snap_measurement";
    /**
     * WhatsOrbit extensions directory
     */
    public static final String EXTENSION_DIRECTORY = "detector.extension_directory";
    /**
     * Minimum distance to the left side
     */
    public static final String HOR_LEFT_MIN = "detector.hor_left_min";
    /**
     * Maximum distance to the left side
     */
    public static final String HOR_LEFT_MAX = "detector.hor_left_max";
    /**
     * Minimum distance to the right side
     */
    public static final String HOR_RIGHT_MIN = "detector.hor_right_min";
    /**
     * Maximum distance to the right side
     */
    public static final String HOR_RIGHT_MAX = "detector.hor_right_max";
    /**
     * Maximum elevation on the up side of a road
     */
    public static final String VER_UP = "detector.ver_up";
    /**
     * Maximum elevation on the down side of a road
     */
    public static final String VER_DOWN = "detector.ver_down";
    /**
     * Maximum elevation on the up side of a tree
     */
    public static final String VER_HIGH = "detector.ver_high";
    /**
     * Maximum elevation on the down side of a tree
     */
    public static final String VER_LOW = "detector.ver_low";
    /**
     * Vertical offset to apply to the DEM points
     */
    public static final String VER_OFFSET = "detector.ver_offset";
    /**
     * Vertical offset to apply to the generated points
     */
    public static final String VER_GROUND_OFFSET = "detector.ver_ground_offset";

    /**
     * Header of the classification classes selection
     */
    public static final String CLASSIFICATION_CLASSES_HEADER = "detector.classification_classes_title";
    /**
     * Included classes
     */
    public static final String CLASSIFICATION_CLASSES_INCLUDE = "detector.classification_classes_include";
    /**
     * Excluded classes
     */
    public static final String CLASSIFICATION_CLASSES_EXCLUDE = "detector.classification_classes_exclude";
    /**
     * Vertical (Z) margin to cancel the distance between road and ground
     */
    public static final String GROUND_MARGIN = "detector.ground_margin";
    /**
     * Maximum distance between the ground and a cluster.<br>
     * Typically used before applying the {@link #FIXED_GROUND_HEIGHT} header offset
     */
    public static final String GROUND_OFFSET_MAX = "detector.ground_offset_max";
    /**
     * Fixed height added to ground points, above the default ground reference
     */
    public static final String FIXED_GROUND_HEIGHT = "detector.fixed_ground_height";
    /**
     * The segment size for point cloud splitting
     */
    public static final String SEGMENT_SIZE = "detector.segment_size";
    /**
     * The maximum number of consecutive nulls in a feature
     */
    public static final String CONSECUTIVE_NULLS_MAX = "detector.consecutive_nulls_max";
    /**
     * The maximum feature length
     */
    public static final String FEATURE_LENGTH_MAX = "detector.feature_length_max";
    /**
     * The maximum distance between two points on a line
     */
    public static final String LINE_POINTS_DIST = "detector.line_dist_points";
    /**
     * Line smoothing margin
     */
    public static final String SMOOTHING_MARGIN = "detector.line_smoothing";
    /**
     * Reflectivity threshold
     */
    public static final String REFLECTIVITY_THRESHOLD = "detector.reflectivity_threshold";
    /**
     * Granularity of the cluster proximity distance
     */
    public static final String PROXIMITY_DISTANCE = "detector.proximity_distance";
    /**
     * The distance used for clustering
     */
    public static final String CLUSTERING_DISTANCE = "detector.clustering_distance";
    /**
     * The minimum number of points that a cluster should have
     */
    public static final String CLUSTERING_PTS_MIN = "detector.clustering_pts_min";
    /**
     * The minimum number of points that a detected feature should have
     */
    public static final String FEATURE_PTS_MIN = "detector.feature_pts_min";
    /**
     * Width/height of image pixels
     */
    public static final String POINTCLOUD_PIXEL_SIZE = "detector.pointcloud_pixel_size";
    /**
     * Parameter object selecting the grouping criteria (cluster or range)
     */
    public static final String GROUP_BY = "detector.group_by";
    /**
     * Point cloud points are grouped by cluster
     */
    public static final String GROUP_BY_CLUSTERS = "clusters";
    /**
     * Point cloud points are grouped by range
     */
    public static final String GROUP_BY_RANGES = "ranges";

    /**
     * Point cloud points pointers
     */
    public static final String POINT_CLOUD_POINTERS = "detector.point_cloud_pointers";
    /**
     * Point cloud selection pointers
     */
    public static final String POINT_CLOUD_SELECTION_POINTERS = "detector.point_cloud_selection_pointers";
    /**
     * Snapshots pointers
     */
    public static final String SNAPSHOT_POINTERS = "detector.snapshot_pointers";
    /**
     * Image segmentations pointers
     */
    public static final String IMAGE_SEGMENTATIONS = "detector.image_segmentations";
    /**
     * Image segmentation configuration objects
     */
    public static final String IMAGE_SEGMENTATIONS_CONFIG_OBJECTS = "detector.image_segmentations_config_objects";
    /**
     * Depth Image pointers
     */
    public static final String DEPTH_IMAGES = "detector.depth_images";

    /**
     * Distance max of depth images
     */
    public static final String DEPTH_IMAGE_DISTANCE_MAX = "depth_image_creator.distance_max";
    /**
     * Maximum allowed distance between interpolated points
     */
    public static final String DEPTH_IMAGE_INTERPOLATED_VALUE_MAX = "depth_image_creator.interpolated_value_max";

    /**
     * Default depth images distance max
     */
    public static final double DEPTH_IMAGE_DISTANCE_MAX_DEFAULT = 50;
    /**
     * Default depth images interpolated value max
     */
    public static final double DEPTH_IMAGE_INTERPOLATED_VALUE_MAX_DEFAULT = 40;

    /**
     * Pointers of image annotations.<br>
     * An image annotation is an annotation (in a vector format) created above an image.
     */
    public static final String IMAGE_ANNOTATIONS = "detector.image_annotations";

    /**
     * Operation that creates a point based on the point coordinates in pixel unit
     */
    public static final String PTC_OP1 = "point_from_pixel_point";
    /**
     * Operation that creates a point based on the point coordinates in meter unit
     */
    public static final String PTC_OP2 = "point_from_pixel_bounds";
    /**
     * Operation that creates a box based on a point (in pixel unit) and the snapshot bounds in meter unit
     */
    public static final String PTC_OP3 = "box_from_pixel_point";
    /**
     * Operation that creates a box based on the snapshot bounds in meter unit
     */
    public static final String PTC_OP4 = "box_from_pixel_bounds";

    /**
     * Whether parallel cables must be detected
     */
    public static final String DETECT_PARALLEL_CABLES = "cabledetector.detect_parallel_cables";
    /**
     * Whether cables must be extended beyond the poles
     */
    public static final String EXTEND_CABLES = "cabledetector.extend_cables_beyond_poles";

    /**
     * Header of the group ids
     */
    public static final String GROUP_ID = "detector.group_id";

    /**
     * Central line shape file header
     */
    public static final String CENTER_LINE = "detector.center_line";
    /**
     * Left line shape file header
     */
    public static final String LEFT_LINE = "detector.left_line";
    /**
     * Right line shape file header
     */
    public static final String RIGHT_LINE = "detector.right_line";
    /**
     * Top line shape file header
     */
    public static final String TOP_LINE = "detector.top_line";
    /**
     * Bottom line shape file header
     */
    public static final String BOTTOM_LINE = "detector.bottom_line";


    /**
     * Whether the embedded branches of the rail should be included in the analysis
     */
    public static final String RAIL_EMBEDDED = "raildetector.get_embedded_rail";
    /**
     * Whether the rail center line should be printed
     */
    public static final String RAIL_PRINT_CENTRAL_LINE = "raildetector.print_central_line";
    /**
     * Whether the rail center line should be printed as points
     */
    public static final String RAIL_PRINT_CENTRAL_LINE_AS_POINTS = "raildetector.print_central_line_as_points";
    /**
     * Whether the left part of the rail should be printed
     */
    public static final String RAIL_PRINT_LEFT = "raildetector.print_rail_left";
    /**
     * Whether the right part of the rail should be printed
     */
    public static final String RAIL_PRINT_RIGHT = "raildetector.print_rail_right";
    /**
     * Whether the coordinate system of the rail center line should be printed
     */
    public static final String RAIL_COORDINATE_CENTRAL_LINE = "raildetector.coordinate_central_line";


    /**
     * Whether the center line of the pipeline should be printed
     */
    public static final String PIPELINE_PRINT_CENTRAL_LINE = "pipelinedetector.print_central_line";
    /**
     * Whether the center line of the pipeline should be printed as points
     */
    public static final String PIPELINE_PRINT_CENTRAL_LINE_AS_POINTS = "pipelinedetector.print_central_line_as_points";
    /**
     * Whether the top part of the pipeline should be printed
     */
    public static final String PIPELINE_PRINT_TOP = "pipelinedetector.print_top_line";
    /**
     * Whether the bottom part of the pipeline should be printed
     */
    public static final String PIPELINE_PRINT_BOTTOM = "pipelinedetector.print_bottom_line";


    /**
     * Whether the left line of the road mark should be printed
     */
    public static final String ROADMARK_PRINT_LEFT_LINE = "roadmarkdetector.print_left_line";
    /**
     * Whether the center line of the road mark should be printed
     */
    public static final String ROADMARK_PRINT_CENTER_LINE = "roadmarkdetector.print_center_line";
    /**
     * Whether the right line of the road mark should be printed
     */
    public static final String ROADMARK_PRINT_RIGHT_LINE = "roadmarkdetector.print_right_line";


    /**
     * Whether the point cloud is an attachment on a pole
     */
    public static final String IS_ATTACHMENT = "poleattachments.is_attachment";
    /**
     * Whether the attachments are saved per pole
     */
    public static final String SAVE_ATTACHMENT = "poleattachments.save_attachments_per_pole";
    /**
     * Whether the pole feature should be created
     */
    public static final String SAVE_POLE = "poleattachments.save_pole";
    /**
     * Whether the top part of a pole should be saved
     */
    public static final String SAVE_POLE_TOP = "poleattachments.save_pole_top";
    /**
     * Whether the bottom part of a pole should be saved
     */
    public static final String SAVE_POLE_BOTTOM = "poleattachments.save_pole_bottom";
    /**
     * Whether the cable detector should be applied
     */
    public static final String APPLY_CABLE_DETECTOR = "poleattachments.apply_cable_detector";


    /**
     * Number of lines for the multiple ridge detector
     */
    public static final String NUMBER_OF_LINES = "multipleridgedetector.number_of_lines";


    /**
     * Whether coordinates should be snapped (multiple cable detector)
     */
    public static final String SNAP_COORDINATES = "multiplecabledetector.snap_coordinates";


    /**
     * Width of the search area (in meters)
     */
    public static final String SEARCH_AREA_WIDTH = "guardraildetector.search_area_width";
    /**
     * Height of the search area (in meters)
     */
    public static final String SEARCH_AREA_HEIGHT = "guardraildetector.search_area_height";


    /**
     * Whether the ground should be kept after extraction
     */
    public static final String KEEP_GROUND = "grounddetector.keep_ground";
    /**
     * Advanced settings (such as the {@link #FIXED_GROUND_HEIGHT fixed ground height})
     */
    public static final String ADVANCED_SETTINGS = "grounddetector.advanced_settings";

    /**
     * Box width
     */
    public static final String BOX_WIDTH = "boxdetector.width";
    /**
     * Box height
     */
    public static final String BOX_HEIGHT = "boxdetector.height";
    /**
     * Whether ground should be cleared
     */
    public static final String BOX_CLEAR_GROUND = "boxdetector.clear_ground";
    /**
     * Whether boxes should be highlighted
     */
    public static final String BOX_HIGHLIGHT_SELECTION = "boxdetector.highlight_selection";
    /**
     * Box options
     */
    public static final String BOX_OPTION = "boxdetector.option";
    /**
     * Box results option
     */
    public static final String BOX_OPTION_GET_TOP = "get_top";
    /**
     * Box results option
     */
    public static final String BOX_OPTION_GET_BOTTOM = "get_bottom";
    /**
     * Box results option
     */
    public static final String BOX_OPTION_GET_TOP_BOTTOM = "get_top_bottom";
    /**
     * Box results option
     */
    public static final String BOX_OPTION_GET_TOP_COORD = "get_top_coord";
    /**
     * Box results option
     */
    public static final String BOX_OPTION_GET_BOTTOM_COORD = "get_bottom_coord";

    /**
     * Default box width value (meter)
     */
    public static final double BOX_WIDTH_DEFAULT = 0.2d;
    /**
     * Default box height value (meter)
     */
    public static final double BOX_HEIGHT_DEFAULT = 0.8d;
    /**
     * Default clear ground option value
     */
    public static final boolean BOX_CLEAR_GROUND_DEFAULT = false;
    /**
     * Default highlight selection value
     */
    public static final boolean BOX_HIGHLIGHT_SELECTION_DEFAULT = false;
    /**
     * Default box results option
     */
    public static final String BOX_OPTION_DEFAULT = BOX_OPTION_GET_TOP;


    /**
     * Whether ground detection should be applied based on the car trajectory
     */
    public static final String POLE_GROUND_FROM_TRAJECTORY = "poledetector.ground_from_trajectory";


    /**
     * Stripe size of a crosswalk
     */
    public static final String STRIPE_SIZE = "crosswalkdetector.stripe_size";
    /**
     * Space size between two stripes
     */
    public static final String SPACE_SIZE = "crosswalkdetector.space_size";
    /**
     * Default length when extending the search area
     */
    public static final String DEFAULT_LENGTH = "crosswalkdetector.default_length";


    /**
     * JPEG quality
     */
    public static final String SNAPSHOT_QUALITY = "detector.snapshot_quality";
    /**
     * JPEG width
     */
    public static final String SNAPSHOT_WIDTH = "detector.snapshot_width";
    /**
     * JPEG height
     */
    public static final String SNAPSHOT_HEIGHT = "detector.snapshot_height";
    /**
     * JPEG resolution unit (pixel or meter)
     */
    public static final String SNAPSHOT_RESOLUTION_UNIT = "detector.resolution_unit";
    /**
     * Whether the snapshot rotation should be based on the snapshot driving direction
     */
    public static final String SNAPSHOT_USE_DRIVING_DIRECTION = "snapshot_detector.use_driving_direction";
    /**
     * Whether the extracted snapshots should be recorded as a planar photo dataset
     */
    public static final String SNAPSHOT_USE_PLANAR_PHOTODATASET = "snapshot_detector.use_planar_photodataset";
    /**
     * Whether the extracted snapshots should be recorded as a panorama photo dataset
     */
    public static final String SNAPSHOT_USE_PANORAMA_PHOTODATASET = "snapshot_detector.use_panorama_photodataset";
    /**
     * Camera name used when recording the snapshots
     */
    public static final String SNAPSHOT_CAMERA_NAME = "snapshot_detector.camera_name";

    /**
     * Pixel unit
     */
    public static final int SNAPSHOT_RESOLUTION_UNIT_PIX = 0;
    /**
     * Meter unit
     */
    public static final int SNAPSHOT_RESOLUTION_UNIT_METER = 1;

    /**
     * Default image width in pixel
     */
    public static final int SNAPSHOT_WIDTH_PIX_DEFAULT = 800;
    /**
     * Default image height in pixel
     */
    public static final int SNAPSHOT_HEIGHT_PIX_DEFAULT = 800;
    /**
     * Default image width in meter
     */
    public static final double SNAPSHOT_WIDTH_METER_DEFAULT = 2;
    /**
     * Default image height in meter
     */
    public static final double SNAPSHOT_HEIGHT_METER_DEFAULT = 2;
    /**
     * Default JPEG quality
     */
    public static final int SNAPSHOT_QUALITY_DEFAULT = 90;
    /**
     * Default resolution unit (pixel)
     */
    public static final int SNAPSHOT_RESOLUTION_UNIT_DEFAULT = 0;


    /**
     * Whether the snapshot image should include overlays
     */
    public static final String INCLUDE_OVERLAYS = "detector.include_overlays";
    /**
     * Default 'include overlays' parameter
     */
    public static final boolean INCLUDE_OVERLAYS_DEFAULT = true;
    /**
     * Overlays color
     */
    public static final String OVERLAYS_COLOR = "detector.overlays_color";
    /**
     * Default overlays color
     */
    public static final Color OVERLAYS_COLOR_DEFAULT = Color.YELLOW;
    /**
     * Overlays thickness
     */
    public static final String OVERLAYS_STROKE = "detector.overlays_stroke";
    /**
     * Default overlays thickness
     */
    public static final float OVERLAYS_STROKE_DEFAULT = 2.0f;

    /**
     * Ground reference used when calculating the clearance distances
     */
    public static final String CLEARANCE_GROUND_REFERENCE = "road_clearance.ground_reference";
    /**
     * Road clearances are calculated based on ground model extracted from the provided 3D points
     */
    public static final String CLEARANCE_GROUND_REFERENCE_BY_POINTCLOUD = "by_pointcloud";
    /**
     * Road clearances are calculated based on ground model extracted from the provided 3D points and trajectory
     */
    public static final String CLEARANCE_GROUND_REFERENCE_BY_POINTCLOUD_AND_TRAJECTORY = "by_pointcloud_and_trajectory";
    /**
     * Road clearances are calculated based on the trajectory elevation only
     */
    public static final String CLEARANCE_GROUND_REFERENCE_BY_TRAJECTORY = "by_trajectory";
    /**
     * Road clearances are calculated based on a fixed height.<br>
     * This height will be taken from the provided {@link com.torvibex.detection.DetectionParameters#FIXED_GROUND_HEIGHT fixed ground height}.
     */
    public static final String CLEARANCE_GROUND_REFERENCE_BY_FIXED_HEIGHT = "by_fixed_height";
    /**
     * Road clearances are calculated based on the provided lines of interests 
     */
    public static final String CLEARANCE_GROUND_REFERENCE_BY_LINES_OF_INTEREST = "by_lines_of_interest";
    
    /**
     * Cluster of points header
     */
    public static final String CLEARANCE_CLUSTER_OF_POINTS = "road_clearances.cluster_of_points";
    /**
     * Areas of interest header
     */
    public static final String CLEARANCE_AREAS_OF_INTEREST = "road_clearances.areas_of_interest";
    /**
     * Lines of interest header
     */
    public static final String CLEARANCE_LINES_OF_INTEREST = "road_clearances.lines_of_interest";


    /**
     * Response top coordinate
     */
    public static final String RESPONSE_TOP_COORDINATE = "top_coordinate";
    /**
     * Response bottom coordinate
     */
    public static final String RESPONSE_BOTTOM_COORDINATE = "bottom_coordinate";
    /**
     * Response top sub coordinate
     */
    public static final String RESPONSE_TOP_SUB_COORDINATE = "top_sub_coordinate";
    /**
     * Response bottom sub coordinate
     */
    public static final String RESPONSE_BOTTOM_SUB_COORDINATE = "bottom_sub_coordinate";
    /**
     * Response top feature size (diameter)
     */
    public static final String RESPONSE_TOP_DIAMETER = "top_diameter";
    /**
     * Response bottom feature size (diameter)
     */
    public static final String RESPONSE_BOTTOM_DIAMETER = "bottom_diameter";
    /**
     * Response point cloud selection header
     */
    public static final String RESPONSE_LIMIT_POINT_CLOUD_SELECTION = "limit_point_cloud_selection";
    /**
     * Response detected shape
     */
    public static final String RESPONSE_SHAPE = "shape";
    

    /**
     * Whether all hits should be flagged
     */
    public static final String ALL_HITS = "clashdetector.flag_all_hits";
    /**
     * Whether all near hits should be included
     */
    public static final String NEAR_HITS_INCLUDE = "clashdetector.near_hits_include";
    /**
    * Whether all watch list clashes should be included
    */
    public static final String WATCH_LIST_INCLUDE = "clashdetector.watch_list_include";
    /**
     * Whether the clashing elements should be cut at the intersection level, or fully highlighted
     */
    public static final String CUT_BOTTOM = "clashdetector.cut_bottom";
    /**
     * Distance margin used to flag near hits
     */
    public static final String NEAR_HITS_MARGIN = "clashdetector.near_hits_margin";
    /**
     * Distance margin used to flag watch list elements
     */
    public static final String WATCH_LIST_MARGIN = "clashdetector.watch_list_margin";

    /**
     * Default value of 'All hits' parameter
     */
    public static final boolean CLASH_ALL_HITS_DEFAULT = true;
    /**
     * Default value of 'Near hits' parameter
     */
    public static final boolean CLASH_NEAR_HITS_INCLUDE_DEFAULT = false;
    /**
     * Default value of 'Watch list' parameter
     */
    public static final boolean CLASH_WATCH_LIST_INCLUDE_DEFAULT = false;
    /**
     * Default value of 'cut bottom' parameter
     */
    public static final boolean CLASH_CUT_BOTTOM_DEFAULT = false;
    /**
     * Default margin distance value used to flag near hits
     */
    public static final double CLASH_NEAR_HITS_MARGIN_DEFAULT = 0.5;
    /**
     * Default margin distance value used to flag watch list elements
     */
    public static final double CLASH_WATCH_LIST_MARGIN_DEFAULT = 1;

    /**
     * Hit string label
     */
    public static final String CLASH_TYPE_HIT = "Hit";
    /**
     * Near hit string label
     */
    public static final String CLASH_TYPE_NEAR_HIT = "Near";
    /**
     * Watch list string label
     */
    public static final String CLASH_TYPE_WATCH_LIST = "Watch";

    /**
     * Source filename (GIS file) used in DEMCreator
     */
    public static final String DEM_SOURCE_FILE_NAME = "demcreator.source_file_name";
    /**
     * Target filename (output points) used in DEMCreator
     */
    public static final String DEM_TARGET_FILE_NAME = "demcreator.target_file_name";


    /**
     * Fixed elevation used when calculating cut volumes.<br>
     * This parameter is used when no 3D design is available as a reference and will be used as a substitute (by comparing it with the ground point cloud)
     */
    public static final String VOLUME_REFERENCE_FIXED_HEIGHT = "volume_detector.reference_fixed_height";
    /**
     * Path of the point cloud to use when creating the 3D model used for volume calculation
     */
    public static final String VOLUME_REFERENCE_3D_DATASET_PATH = "volume_detector.reference_file_path";
    /**
     * Color of the volume cut result
     */
    public static final String VOLUME_COLOR_CUT = "volume_detector.result_color_cut";
    /**
     * Color of the volume fill result
     */
    public static final String VOLUME_COLOR_FILL = "volume_detector.result_color_fill";



    /**
     * Create sections option (cross section detector)
     */
    public static final String CS_CREATE_SECTIONS= "cross_sections_detector.create_sections";
    /**
     * Prepare sections option (cross section detector)
     */
    public static final String CS_PREPARE_SECTIONS= "cross_sections_detector.prepare_sections";
    /**
     * Prepare one section option (cross section detector)
     */
    public static final String CS_PREPARE_ONE_SECTION= "cross_sections_detector.prepare_one_section";
    /**
     * Detect profiles option (cross section detector)
     */
    public static final String CS_DETECT_PROFILES= "cross_sections_detector.detect_profiles";
    /**
     * Recalculate slopes option (cross section detector)
     */
    public static final String CS_RECALCULATE_SLOPES = "cross_sections_detector.recalculate_slopes";
    /**
     * Cross section width solution option (cross section detector)
     */
    public static final String CS_WIDTH_OPTION = "cross_sections_detector.width_option";
    /**
     * Offset between initial trajectory and final trajectory (cross section detector)
     */
    public static final String CS_OFFSET = "cross_sections_detector.offset";
    /**
     * Space between two consecutive sections (cross section detector)
     */
    public static final String CS_INTERVAL = "cross_sections_detector.interval";
    /**
     * Section thickness (cross section detector)
     */
    public static final String CS_THICKNESS = "cross_sections_detector.thickness";
    /**
     * Section height (cross section detector)
     */
    public static final String CS_SECTION_HEIGHT = "cross_sections_detector.section_height";

    /**
     * Section fixed width (cross section detector)
     */
    public static final String CS_WIDTH_FIXED = "cross_sections_detector.width_fixed";
    /**
     * Section left width (cross section detector)
     */
    public static final String CS_WIDTH_LEFT = "cross_sections_detector.width_left";
    /**
     * Section right width (cross section detector)
     */
    public static final String CS_WIDTH_RIGHT = "cross_sections_detector.width_right";
    /**
     * Section width defined by a line or an area (cross section detector)
     */
    public static final String CS_WIDTH_OBJECT_FILEPATH = "cross_sections_detector.width_object_filepath";

    /**
     * Fixed width option (cross section detector)
     */
    public static final int CS_WIDTH_OPTION_FIXED = 0;
    /**
     * Left right offset option (cross section detector)
     */
    public static final int CS_WIDTH_OPTION_LEFT_RIGHT_OFFSET = 1;
    /**
     * Two lines option (cross section detector)
     */
    public static final int CS_WIDTH_OPTION_2_LINES = 2;
    /**
     * Area option (cross section detector)
     */
    public static final int CS_WIDTH_OPTION_AREA = 3;



    /**
     * The constructor
     */
    private DetectionParameters() {
        // Nothing to do
    }
}
