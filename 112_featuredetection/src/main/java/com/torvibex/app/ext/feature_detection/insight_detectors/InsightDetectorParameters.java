package com.torvibex.app.ext.feature_detection.insight_detectors;

/**
 * Key names for the parameter map passed to the insight detectors.
 */
public class InsightDetectorParameters {
    
    /** 
     * Specifies the path of a scene file.
     */
    protected static String SCENE_PATH = "insight_detector.scene_path";

    /** 
     * Specifies the path of a project directory.
     */
    protected static String OUTPUT_DIR = "insight_detector.output_dirpath";

    /** 
     * Specifies the path of a detector directory.
     */
    protected static String DETECTOR_DIR = "insight_detector.detector_dirpath";

    /**
     * Target coordinate reference system.
     */
    protected static final String TARGET_CRS = "detector.results_target_crs";

    /**
     * JOB_TYPE_IMAGE_2D_OBJECT
     * Detect objects of interest on 2D photos.
     */
    protected static final String DETECT_OBJECTS = "insight_detector.detect_objects";
    
    /**
     * JOB_TYPE_IMAGE_2D_SEGMENTATION
     * Create polygons segmentation 2D results.
     */
    protected static final String DETECT_POLYGONS_2D = "insight_detector.detect_polygons_2d";

    /**
     * JOB_TYPE_IMAGE_2D_SEGMENTATION
     * Create lines segmentation 2D results.
     */
    protected static final String DETECT_LINES_2D = "insight_detector.detect_lines_2d";

}
