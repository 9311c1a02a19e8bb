/*
 * Holds the pole attachments detector's settings in fields that Detector reads directly, such as
 * the search radius, pole radius, attachment radius, cluster distance, minimum points and cable
 * switch. The constructor calls reset to set defaults, and setDetectionParameters then overwrites
 * only the keys present in a map. getDetectionPropertyList exposes just the algorithm and output
 * settings, built from the current field values. The selection, point cloud and path settings can
 * be set through the map but are not listed as properties.
 */
package com.torvibex.app.ext.feature_detection.pole_attachments;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Settings of the pole attachments detector: how the pole and its attachments are found, and which
 * results are written where.
 */
public class Params implements Parameters {

    /**
     * Detector adds this to the attachment radius to get the half-width of its search box; with
     * the defaults, 1.0 + 2.0 gives 3.0 m on each side of the given point.
     */
    protected double _poleSearchRadius;
    /**
     * Used three ways: as the cell size of the densest-column grid, as the largest horizontal
     * distance of a pole point from the axis, and as the inner edge of the ring searched for
     * attachments.
     */
    protected double _poleRadius;
    /**
     * The outer edge of the attachment ring; isCable needs a group to reach 0.9 of it, which is
     * 1.8 m with the default.
     */
    protected double _attachmentRadius;
    protected double _clusterDistance;
    protected int _attachmentPtsMin;
    /**
     * When false, isCable is never tested, so every group becomes a plain point attachment.
     */
    protected boolean _getCableAttachments;
    /**
     * These four flags are set from the SAVE_POLE, SAVE_ATTACHMENTS, SAVE_POLE_TOP and
     * SAVE_POLE_BOTTOM keys.
     */
    protected boolean _printPole;
    protected boolean _printAttachments;
    protected boolean _printPoleTop;
    protected boolean _printPoleGround;
    protected boolean _getSelection;
    protected boolean _getPointCloud;
    protected String _targetDirPath;
    protected String _targetSelection;
    protected String _pointCloudSelection;
    /** File of the poles in the target folder. */
    protected String _detectedFeaturesFilePath;
    /** Folder of the attachments in the target folder. */
    protected String _attachmentsPerPoleDirPath;
    /** File of the attachments in their folder. */
    protected String _attachmentsFileExtension;
    /** File of the cable attachments in their folder. */
    protected String _cableAttachmentsFileExtension;

    /**
     * Calling reset here means a new instance starts with the same defaults as a reset one.
     */
    public Params() {
        reset();
    }

    @Override
    public void reset() {
        _poleSearchRadius = 1.0;
        _poleRadius = 0.3;
        _attachmentRadius = 2.0;
        _clusterDistance = 0.3;
        _attachmentPtsMin = 5;
        _getCableAttachments = true;
        _printPole = true;
        _printAttachments = true;
        _printPoleTop = true;
        _printPoleGround = true;
        _getSelection = false;
        _getPointCloud = false;
        _targetDirPath = null;
        _targetSelection = null;
        _pointCloudSelection = null;
        // These file and folder names are relative, for use inside the target folder.
        _detectedFeaturesFilePath = "poles.ovf";
        _attachmentsPerPoleDirPath = "attachments";
        _attachmentsFileExtension = "attachments.ovf";
        _cableAttachmentsFileExtension = "cables.ovf";
    }

    /**
     * Returns null for an absent key, which makes the Numbers calls below keep their fallback.
     */
    private static String text(Map<String, Object> parameters, String key) {
        Object value = parameters.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public void setDetectionParameters(Map<String, Object> parameters) {
        if (parameters == null)
            return;
        // Each call passes the current value as its fallback, so a key missing from the map leaves
        // its setting unchanged.
        _poleSearchRadius = Numbers.getDouble(text(parameters, ParamsDefinition.POLE_SEARCH_RADIUS), _poleSearchRadius);
        _poleRadius = Numbers.getDouble(text(parameters, ParamsDefinition.POLE_RADIUS), _poleRadius);
        _attachmentRadius = Numbers.getDouble(text(parameters, ParamsDefinition.ATTACHMENT_RADIUS), _attachmentRadius);
        _clusterDistance = Numbers.getDouble(text(parameters, ParamsDefinition.CLUSTER_DISTANCE), _clusterDistance);
        _attachmentPtsMin = Numbers.getInteger(text(parameters, ParamsDefinition.ATTACHMENT_PTS_MIN), _attachmentPtsMin);
        _getCableAttachments = Numbers.getBoolean(text(parameters, ParamsDefinition.GET_CABLE_ATTACHMENTS), _getCableAttachments);
        _printPole = Numbers.getBoolean(text(parameters, ParamsDefinition.SAVE_POLE), _printPole);
        _printAttachments = Numbers.getBoolean(text(parameters, ParamsDefinition.SAVE_ATTACHMENTS), _printAttachments);
        _printPoleTop = Numbers.getBoolean(text(parameters, ParamsDefinition.SAVE_POLE_TOP), _printPoleTop);
        _printPoleGround = Numbers.getBoolean(text(parameters, ParamsDefinition.SAVE_POLE_BOTTOM), _printPoleGround);
        _getSelection = Numbers.getBoolean(text(parameters, ParamsDefinition.GET_SELECTION), _getSelection);
        _getPointCloud = Numbers.getBoolean(text(parameters, ParamsDefinition.GET_POINTCLOUD), _getPointCloud);
        // The path keys are replaced only when present. The point cloud selection must also be
        // non-empty, so an empty string keeps the earlier path, while an empty target folder or
        // selection overwrites it.
        if (text(parameters, ParamsDefinition.TARGET_DIRPATH) != null)
            _targetDirPath = text(parameters, ParamsDefinition.TARGET_DIRPATH);
        if (text(parameters, ParamsDefinition.TARGET_SELECTION) != null)
            _targetSelection = text(parameters, ParamsDefinition.TARGET_SELECTION);
        if (text(parameters, ParamsDefinition.POINT_CLOUD_SELECTION) != null && !text(parameters, ParamsDefinition.POINT_CLOUD_SELECTION).isEmpty())
            _pointCloudSelection = text(parameters, ParamsDefinition.POINT_CLOUD_SELECTION);
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // Ten entries in a fixed order, each carrying its field's current value.
        List<DetectionPropertyDefinition> list = new ArrayList<DetectionPropertyDefinition>();
        list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", ParamsDefinition.POLE_SEARCH_RADIUS, "7", _poleSearchRadius, "m", true));
        list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", ParamsDefinition.POLE_RADIUS, "7", _poleRadius, "m", true));
        list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", ParamsDefinition.ATTACHMENT_RADIUS, "7", _attachmentRadius, "m", true));
        list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", ParamsDefinition.CLUSTER_DISTANCE, "7", _clusterDistance, "m", true));
        list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", ParamsDefinition.ATTACHMENT_PTS_MIN, "4", _attachmentPtsMin, "#", true));
        list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", ParamsDefinition.GET_CABLE_ATTACHMENTS, "1", _getCableAttachments, null, true));
        list.add(new DetectionPropertyDefinition("semi_automated", "output", ParamsDefinition.SAVE_POLE, "1", _printPole, null, true));
        list.add(new DetectionPropertyDefinition("semi_automated", "output", ParamsDefinition.SAVE_ATTACHMENTS, "1", _printAttachments, null, true));
        list.add(new DetectionPropertyDefinition("semi_automated", "output", ParamsDefinition.SAVE_POLE_TOP, "1", _printPoleTop, null, true));
        list.add(new DetectionPropertyDefinition("semi_automated", "output", ParamsDefinition.SAVE_POLE_BOTTOM, "1", _printPoleGround, null, true));
        return list.toArray(new DetectionPropertyDefinition[list.size()]);
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        // Builds the same ten properties again, so both lists always match.
        return getDetectionPropertyList();
    }
}
