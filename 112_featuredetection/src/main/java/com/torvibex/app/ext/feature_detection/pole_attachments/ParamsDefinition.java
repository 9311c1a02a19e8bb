package com.torvibex.app.ext.feature_detection.pole_attachments;

import com.torvibex.detection.DetectionParameters;

/**
 * Keys of the pole attachments detector's settings in the detection property map.
 */
public class ParamsDefinition {

    public static final String GET_CABLE_ATTACHMENTS = DetectionParameters.APPLY_CABLE_DETECTOR;
    public static final String SAVE_POLE = DetectionParameters.SAVE_POLE;
    public static final String SAVE_ATTACHMENTS = DetectionParameters.SAVE_ATTACHMENT;
    public static final String SAVE_POLE_TOP = DetectionParameters.SAVE_POLE_TOP;
    public static final String SAVE_POLE_BOTTOM = DetectionParameters.SAVE_POLE_BOTTOM;
    public static final String TARGET_DIRPATH = DetectionParameters.RESULTS_TARGET_DIRPATH;
    public static final String TARGET_SELECTION = DetectionParameters.SELECTION_OPS_PATH;
    public static final String GET_SELECTION = DetectionParameters.CREATE_SELECTION_PERFEATURE;
    public static final String GET_POINTCLOUD = DetectionParameters.CREATE_POINTCLOUD_FEATURE;
    public static final String POINT_CLOUD_SELECTION = DetectionParameters.POINT_CLOUD_SELECTION;
    /** Distance from the given point within which the pole is looked for (m). */
    public static final String POLE_SEARCH_RADIUS = "poleattachments.pole_search_radius";
    /** Radius of the pole itself (m). */
    public static final String POLE_RADIUS = "poleattachments.pole_radius";
    /** Distance from the pole within which attachments are looked for (m). */
    public static final String ATTACHMENT_RADIUS = "poleattachments.attachment_radius";
    /** Largest gap between points of one attachment (m). */
    public static final String CLUSTER_DISTANCE = "poleattachments.cluster_distance";
    /** Fewest points of an attachment. */
    public static final String ATTACHMENT_PTS_MIN = "poleattachments.attachment_points_min";
}
