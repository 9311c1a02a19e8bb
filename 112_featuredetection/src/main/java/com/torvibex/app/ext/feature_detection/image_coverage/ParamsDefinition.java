package com.torvibex.app.ext.feature_detection.image_coverage;

import com.torvibex.detection.DetectionParameters;

/**
 * Definition of the parameters of the image coverage: the keys under which they are passed (also
 * the names of the command line arguments).
 */
public class ParamsDefinition {

    /** The mapping run file (orbit_mm_run.omr) whose photos cover the point cloud. */
    protected static String RUN_FILE_PATH = "imagecoverage.run_file_path";
    /** The area data set whose first area limits the points; none for the whole point cloud. */
    protected static String AREA_FILE_PATH = DetectionParameters.AREAS_PATH;
    /** The folder the coverage attribute file is written to. */
    protected static String TARGET_DIR_PATH = DetectionParameters.RESULTS_TARGET_DIRPATH;
    /** The point cloud; none for the point cloud of the run. */
    protected static String POINT_CLOUD_PATH = DetectionParameters.POINT_CLOUD_PATH;
    /** The size of the voxels whose distances are computed once (m); 0 for a distance a point. */
    protected static String VOXEL_SIZE = "imagecoverage.voxel_size";
    /** The largest distance to a photo that still covers a point (m). */
    protected static String MAX_DISTANCE = "imagecoverage.max_distance";
    /** The number of threads (kept for the writer, which uses one). */
    protected static String THREADS = "imagecoverage.threads";
    /** The value of points without a photo within the largest distance. */
    protected static String INVALID_VALUE = "imagecoverage.invalid_value";
    /** The CRS of the point cloud, when the file does not name it. */
    protected static String POINTCLOUD_CRS = "imagecoverage.pointcloud_crs";
    /** The metric CRS the distances are computed in; none for a local CRS of the point cloud. */
    protected static String DETECTOR_CRS = "imagecoverage.detector_crs";
}
