package com.torvibex.detection.creator;

/**
 * Construction parameters for feature creators. This class contains the names 
 * of the parameters used by photo for the different parameters of the 
 * feature creators. 
 */
public final class CreatorParameters {

    /**
     * Holds only constants, so instances are never created.
     */
    private CreatorParameters() { }


    /** Point cloud path parameter. */
    public static final String POINT_CLOUD_PATH = "creator.point_cloud_path";

    /** Ortho path parameter. */
    public static final String ORTHO_PATH = "creator.ortho_path";

    /** DEM path parameter. */
    public static final String DEM_PATH = "creator.dem_path";
    
    /** Areas file to extract part of the point cloud. */
    public static final String AREAS_PATHS = "creator.areas_paths";

    /** Target file name for results. */
    public static final String RESULTS_TARGET_FILENAME = "creator.target_filename";

    /** Target CRS for results. */
    public static final String RESULTS_TARGET_CRS = "creator.target_crs";

    /** Limit area to process. */
    public static final String AREA_LIMITATION = "creator.area_limitation";

    /** Center line file. */
    public static final String CENTER_LINE = "creator.center_line";

    /** Areas extension from center line. */
    public static final String AREAS_FROM_LINE = "creator.areas_from_line";

    /** Width type parameter of areas from line. */
    public static final String AREAS_FROM_LINE_WIDTH_TYPE = "areas_from_line_creator.width_type";

    /**
     * Left or right parameter of areas from line.
     */
    public static final String AREAS_FROM_LINE_LEFT = "areas_from_line_creator.left";
    /**
     * Keys for this creator share the "areas_from_line_creator." prefix, while the general keys
     * above use "creator.". A key must match exactly what the creator reads.
     */
    public static final String AREAS_FROM_LINE_RIGHT = "areas_from_line_creator.right";

    /**
     * Min and max value of left or right parameter of areas from line.
     */
    public static final String AREAS_FROM_LINE_LEFT_MIN = "areas_from_line_creator.left_min";
    /**
     * Each side has its own min and max key, giving four bounds in all. A new side needs both a
     * min and a max key.
     */
    public static final String AREAS_FROM_LINE_LEFT_MAX = "areas_from_line_creator.left_max";
    public static final String AREAS_FROM_LINE_RIGHT_MIN = "areas_from_line_creator.right_min";
    public static final String AREAS_FROM_LINE_RIGHT_MAX = "areas_from_line_creator.right_max";

    /** Areas extension from line width type parameter values. */
    public static final int AREAS_FROM_LINE_WIDTH_TYPE_SINGLE = 0;
    /**
     * Width type values are plain ints compared with the value stored under
     * AREAS_FROM_LINE_WIDTH_TYPE. A new width type must use a value other than 0 or 1.
     */
    public static final int AREAS_FROM_LINE_WIDTH_TYPE_DOUBLE = 1;

    /** DEM pixel size parameter. */
    public static final String DEM_PIXEL_SIZE = "demcreator.pixel_size";

    /** DEM source invalid value parameter. */
    public static final String DEM_SOURCE_INVALID_VALUE = "demcreator.source_invalid_value";

    /** DEM target invalid value parameter. */
    public static final String DEM_TARGET_INVALID_VALUE = "demcreator.target_invalid_value";

    /** DEM noise thickness parameter. */
    public static final String DEM_NOISE_THICKNESS = "demcreator.noise_thickness";

    /** DEM horizontal neighborhood parameter. */
    public static final String DEM_HORIZONTAL_NEIGHBORHOOD = "demcreator.horizontal_neighborhood";

    /** DEM vertical neighborhood parameter. */
    public static final String DEM_VERTICAL_NEIGHBORHOOD = "demcreator.vertical_neighborhood";

    /** Image segmentation source image file */
    public static final String IMAGE_SEGMENTATION_SOURCE_IMAGE
    		= "image_segmentation_creator.source_image_file";

    /** Image segmentation target image file */
    public static final String IMAGE_SEGMENTATION_TARGET_IMAGE
    		= "image_segmentation_creator.target_image_file";

    /** Image segmentation pixel objects parameter */
    public static final String IMAGE_SEGMENTATION_PIXEL_OBJECTS
    		= "image_segmentation_creator.pixel_objects_edit";

    /** Image segmentation class label parameter */
    public static final String IMAGE_SEGMENTATION_CLASS_LABEL
    		= "image_segmentation_creator.class_label";


    //----------------------------------------------------------------------
    // Creator response file.
    //----------------------------------------------------------------------

    /** Response file name parameter. */
    public static final String RESPONSE = "creator.response";

}
