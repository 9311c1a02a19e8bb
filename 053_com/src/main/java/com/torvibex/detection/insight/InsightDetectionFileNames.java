/*
 * Collects the fixed file and directory names used for insight detection data. These include
 * labels, metadata, scene and orbit settings, 2D object and segmentation results, point clouds,
 * and directories for scene, object and segmentation output.
 */
package com.torvibex.detection.insight;

/**
 * Holds only static string constants, so the names can be referenced without creating an object.
 */
public final class InsightDetectionFileNames {

    /**
     * The private constructor prevents instances from being created.
     */
    private InsightDetectionFileNames() {}
	
	/** labels.xml */	
	public static final String LABELS_XML_FILENAME = "labels.xml";
	/** metadata.xml */
	public static final String METADATA_XML_FILENAME = "metadata.xml";
	/** orbit.ini */
	public static final String ORBIT_INI_FILENAME = "orbit.ini";
	/** scene.xml */
	public static final String SCENE_XML_FILENAME = "scene.xml";
	
	/** Objects2D.xml */
	public static final String OBJECTS_2D_XML_FILENAME = "Objects2D.xml";
	/** Segmentation2D.xml */
	public static final String SEGMENTATION_2D_XML_FILENAME = "Segmentation2D.xml";	
	/** Insights_SegmentedPointCloud.opc */
	public static final String INSIGHTS_SEGMENTED_POINT_CLOUD_FILENAME = "Insights_SegmentedPointCloud.opc";
	/** ContextScene.xml */
	public static final String CONTEXT_SCENE_XML_FILENAME = "ContextScene.xml";
	/** PointCloud.opc */
	public static final String POINT_CLOUD_FILENAME = "PointCloud.opc";
	
	/** scene */
	public static final String DIRECTORY_SCENE = "scene";
	/** objects2D */
	public static final String DIRECTORY_OBJECTS_2D = "objects2D";
	/** objects3D */
	public static final String DIRECTORY_OBJECTS_3D = "objects3D";
	/** segmentation2D */
	public static final String DIRECTORY_SEGMENTATION_2D = "segmentation2D";
	/** segmentation3D */
	public static final String DIRECTORY_SEGMENTATION_3D = "segmentation3D";
	/** segmentedPointCloud */
	public static final String DIRECTORY_SEGMENTED_POINT_CLOUD = "segmentedPointCloud";
	
}
