package com.torvibex.app.ext.feature_detection.object;

import com.torvibex.detection.DetectionParameters;

/**
 * Keys of the 3D object (template) detector's settings, in the property map and on the command
 * line.
 */
public class ParamsDefinition {

    /** The template of the object: a vector file of its shape, standing on its lowest point. */
    public static final String TEMPLATE_PATH = "objectdetector.template_path";
    /** The fewest points that make a voxel of the point cloud occupied. */
    public static final String VOXEL_PTS_MIN = "objectdetector.voxel_points_min";
    /** The largest share of the template's voxels that may find no points (0..1). */
    public static final String OVERLAP_MAX = "objectdetector.overlap_max";
    /** The largest height of the template's base above the ground (m). */
    public static final String GROUND_OFFSET_MAX = "objectdetector.ground_offset_max";
    /** The least distance between two detections (m). */
    public static final String DISTANCE_BETWEEN_DETECTIONS_MIN = "objectdetector.distance_between_detections_min";
    /** Refine each detection by half-voxel moves. */
    public static final String FINE_TUNE_PROJECTIONS = "objectdetector.fine_tune_projections";
    public static final String TRAJECTORY_PATH = DetectionParameters.TRAJECTORY_PATH;
    public static final String TRAJECTORY_SECTION = DetectionParameters.SEGMENT_SIZE;
    public static final String TRAJECTORY_LEFT_MIN = DetectionParameters.HOR_LEFT_MIN;
    public static final String TRAJECTORY_LEFT_MAX = DetectionParameters.HOR_LEFT_MAX;
    public static final String TRAJECTORY_RIGHT_MIN = DetectionParameters.HOR_RIGHT_MIN;
    public static final String TRAJECTORY_RIGHT_MAX = DetectionParameters.HOR_RIGHT_MAX;
}
