package com.torvibex.app.ext.feature_detection.pixel_coordinate_convert;

import com.torvibex.detection.DetectionParameters;

/**
 * Definition of the parameters of the pixel to coordinate conversion: the keys under which they are
 * passed (also the command line arguments).
 */
public class ParamsDefinition {

    /** The folder the converted objects are written to. */
    protected static String TARGET_DIR_PATH = DetectionParameters.RESULTS_TARGET_DIRPATH;
    /** The CRS of the converted objects; none for the CRS of the point cloud. */
    protected static String TARGET_CRS = DetectionParameters.RESULTS_TARGET_CRS;
    /** The folder of the extension (for the result legends). */
    protected static String EXTENSION_DIR = DetectionParameters.EXTENSION_DIRECTORY;
    /** The geometry of the converted objects: 1 a point, 7 a 3D box. */
    protected static String TARGET_SPATIAL_TYPE = DetectionParameters.RESULTS_TARGET_SPATIAL;
    /** The annotated images (ImageAnnotation[]). */
    protected static String IMAGE_ANNOTATIONS = "pixelcoordinateconvert.image_annotations";
    /** The length of the slices searched along the ray of a pixel (m). */
    protected static String SEARCH_SLICE_THICKNESS = "pixelcoordinateconvert.search_slice_thickness";
    /** The distance that joins two points of one object (m). */
    protected static String CLUSTER_SIZE = "pixelcoordinateconvert.cluster_size";
    /** The fewest points of an object. */
    protected static String CLUSTER_PTS_MIN = "pixelcoordinateconvert.cluster_points_min";
    /** The radius around the hit of a pixel whose points make the box (m). */
    protected static String SEARCH_RADIUS = "pixelcoordinateconvert.search_radius";
    /** The farthest distance searched from the camera (m). */
    protected static String SEARCH_DIST_MAX = "pixelcoordinateconvert.search_distance_max";
    /** The height above the ground below which points are left out of a box (m). */
    protected static String GROUND_MARGIN = "pixelcoordinateconvert.ground_margin";
    /** The size of the voxels that thin the points of an object (m). */
    protected static String VOXEL_SIZE = "pixelcoordinateconvert.voxel_size";
    /** The fewest points of a voxel kept. */
    protected static String VOXEL_PTS_MIN = "pixelcoordinateconvert.voxel_points_min";
    /** Whether the object keeps only the points seen inside the pixel bounds. */
    protected static String MATCH_OBJECT_TO_BOUNDS_SIZE = "pixelcoordinateconvert.match_object_to_bounds_size";
    /** Whether a selection file of the points of each object is written. */
    protected static String GET_CLUSTER_SELECTION = "pixelcoordinateconvert.get_cluster_selection";
    /** Whether the points of each object are written. */
    protected static String GET_CLUSTER_POINTS = "pixelcoordinateconvert.get_cluster_points";
}
