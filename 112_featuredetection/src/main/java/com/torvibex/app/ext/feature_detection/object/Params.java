/*
 * Holds the settings of the 3D object detector, starting from the defaults that reset writes.
 * setDetectionParameters then overlays values read from a property map, and
 * getDetectionPropertyList exposes part of them as property definitions. Call reset to go back to
 * the defaults; a later setDetectionParameters call overwrites only what its map supplies.
 */
package com.torvibex.app.ext.feature_detection.object;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Settings of the 3D object detector (see ParamsDefinition for their meaning).
 */
public class Params implements Parameters {

    /**
     * Null until a map supplies a template path; reset clears it back to null.
     */
    protected String _templatePath;
    protected int _voxelPtsMin;
    protected double _overlapMax;
    protected double _groundOffsetMax;
    protected double _distanceBetweenDetectionsMin;
    protected boolean _fineTuneProjections;
    protected String _trajectoryPath;
    protected double _trajectorySection;
    protected double _trajectoryLeftMin;
    protected double _trajectoryLeftMax;
    protected double _trajectoryRightMin;
    protected double _trajectoryRightMax;
    /** The edge of the voxels (m). */
    protected double _voxelSize;

    /**
     * Calling reset here makes a new instance equal to one that was reset, so the defaults live
     * only in reset.
     */
    public Params() {
        reset();
    }

    @Override
    public void reset() {
        _templatePath = null;
        _voxelPtsMin = 3;
        _overlapMax = 0.3;
        _groundOffsetMax = 0.5;
        _distanceBetweenDetectionsMin = 1.0;
        _fineTuneProjections = true;
        _trajectoryPath = null;
        _trajectorySection = 50.0;
        _trajectoryLeftMin = 0.0;
        _trajectoryLeftMax = 10.0;
        _trajectoryRightMin = 0.0;
        _trajectoryRightMax = 10.0;
        _voxelSize = 0.25;
    }

    /**
     * Gives null both for a missing key and for a key mapped to null, and otherwise the value's
     * toString, so numbers and booleans may be passed as strings or as boxed values.
     */
    private static String text(Map<String, Object> parameters, String key) {
        Object value = parameters.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public void setDetectionParameters(Map<String, Object> parameters) {
        // A null map leaves every setting as it was.
        if (parameters == null)
            return;
        // The two paths change only when their key has a non-null value, so a map without them
        // keeps any earlier path instead of clearing it.
        if (text(parameters, ParamsDefinition.TEMPLATE_PATH) != null)
            _templatePath = text(parameters, ParamsDefinition.TEMPLATE_PATH);
        if (text(parameters, ParamsDefinition.TRAJECTORY_PATH) != null)
            _trajectoryPath = text(parameters, ParamsDefinition.TRAJECTORY_PATH);
        // Each number or flag passes its current value to Numbers as the fallback. _voxelSize is
        // never read from the map here, so it stays 0.25 after reset.
        _voxelPtsMin = Numbers.getInteger(text(parameters, ParamsDefinition.VOXEL_PTS_MIN), _voxelPtsMin);
        _overlapMax = Numbers.getDouble(text(parameters, ParamsDefinition.OVERLAP_MAX), _overlapMax);
        _groundOffsetMax = Numbers.getDouble(text(parameters, ParamsDefinition.GROUND_OFFSET_MAX), _groundOffsetMax);
        _distanceBetweenDetectionsMin = Numbers.getDouble(text(parameters, ParamsDefinition.DISTANCE_BETWEEN_DETECTIONS_MIN), _distanceBetweenDetectionsMin);
        _fineTuneProjections = Numbers.getBoolean(text(parameters, ParamsDefinition.FINE_TUNE_PROJECTIONS), _fineTuneProjections);
        _trajectorySection = Numbers.getDouble(text(parameters, ParamsDefinition.TRAJECTORY_SECTION), _trajectorySection);
        _trajectoryLeftMin = Numbers.getDouble(text(parameters, ParamsDefinition.TRAJECTORY_LEFT_MIN), _trajectoryLeftMin);
        _trajectoryLeftMax = Numbers.getDouble(text(parameters, ParamsDefinition.TRAJECTORY_LEFT_MAX), _trajectoryLeftMax);
        _trajectoryRightMin = Numbers.getDouble(text(parameters, ParamsDefinition.TRAJECTORY_RIGHT_MIN), _trajectoryRightMin);
        _trajectoryRightMax = Numbers.getDouble(text(parameters, ParamsDefinition.TRAJECTORY_RIGHT_MAX), _trajectoryRightMax);
    }

    /**
     * Only five algorithm settings are listed, each carrying its current value; the template path,
     * the trajectory settings and the voxel size are not exposed here.
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        List<DetectionPropertyDefinition> list = new ArrayList<DetectionPropertyDefinition>();
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.VOXEL_PTS_MIN, "4", _voxelPtsMin, "#", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.OVERLAP_MAX, "7", _overlapMax, null, true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.GROUND_OFFSET_MAX, "7", _groundOffsetMax, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.DISTANCE_BETWEEN_DETECTIONS_MIN, "7", _distanceBetweenDetectionsMin, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.FINE_TUNE_PROJECTIONS, "1", _fineTuneProjections, null, true));
        return list.toArray(new DetectionPropertyDefinition[list.size()]);
    }

    /**
     * The measure function offers the same five settings as the detection list.
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        return getDetectionPropertyList();
    }
}
