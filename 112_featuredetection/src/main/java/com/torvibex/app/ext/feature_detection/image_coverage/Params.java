package com.torvibex.app.ext.feature_detection.image_coverage;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The parameters of the image coverage.
 */
public class Params implements Parameters {

    protected String _runFilePath;
    protected String _areaFilePath;
    protected String _targetDirPath;
    protected String _pointCloudPath;
    /** The voxel size (m), 0 for no voxel grid. */
    protected double _voxelSize;
    /** The largest distance to a photo (m). */
    protected double _maxDistance;
    protected int _threads;
    /** The value of points without a photo within the largest distance. */
    protected double _invalidValue;
    protected String _pointCloudCRS;
    protected String _detectorCRS;

    /**
     * Creates the parameters with their default values.
     */
    public Params() {
        reset();
    }

    @Override
    public void reset() {
        _runFilePath = null;
        _areaFilePath = null;
        _targetDirPath = null;
        _pointCloudPath = null;
        _voxelSize = 0.0;
        _maxDistance = 100.0;
        _threads = 1;
        _invalidValue = -1.0;
        _pointCloudCRS = null;
        _detectorCRS = null;
    }

    @Override
    public void setDetectionParameters(Map<String, Object> p) {
        if (p == null) return;
        /* Each key on its own: a missing or unreadable value keeps the current one. */
        try { _runFilePath = text(p.get(ParamsDefinition.RUN_FILE_PATH)); } catch (Exception e) {}
        try { _areaFilePath = text(p.get(ParamsDefinition.AREA_FILE_PATH)); } catch (Exception e) {}
        try { _targetDirPath = text(p.get(ParamsDefinition.TARGET_DIR_PATH)); } catch (Exception e) {}
        try { _pointCloudPath = text(p.get(ParamsDefinition.POINT_CLOUD_PATH)); } catch (Exception e) {}
        try { _voxelSize = Numbers.getDouble(p.get(ParamsDefinition.VOXEL_SIZE).toString()); } catch (Exception e) {}
        try { _maxDistance = Numbers.getDouble(p.get(ParamsDefinition.MAX_DISTANCE).toString()); } catch (Exception e) {}
        try { _threads = Numbers.getInteger(p.get(ParamsDefinition.THREADS).toString(), _threads); } catch (Exception e) {}
        try { _invalidValue = Numbers.getDouble(p.get(ParamsDefinition.INVALID_VALUE).toString()); } catch (Exception e) {}
        try { _pointCloudCRS = text(p.get(ParamsDefinition.POINTCLOUD_CRS)); } catch (Exception e) {}
        try { _detectorCRS = text(p.get(ParamsDefinition.DETECTOR_CRS)); } catch (Exception e) {}
    }

    /* A text value; an empty text is null. A missing value throws, keeping the field. */
    private static String text(Object value) {
        String text = value.toString();
        return text.isEmpty() ? null : text;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        List<DetectionPropertyDefinition> p = new ArrayList<>();
        final String algorithm = DetectionParameters.TYPE_ALGORITHM;
        p.add(new DetectionPropertyDefinition("automated", algorithm, ParamsDefinition.VOXEL_SIZE, "7", _voxelSize, "m", true));
        p.add(new DetectionPropertyDefinition("automated", algorithm, ParamsDefinition.MAX_DISTANCE, "7", _maxDistance, "m", true));
        p.add(new DetectionPropertyDefinition("automated", algorithm, ParamsDefinition.INVALID_VALUE, "7", _invalidValue, null, true));
        return p.toArray(new DetectionPropertyDefinition[p.size()]);
    }

    /**
     * Not used by this detector, which has no preference panel.
     * @return null
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        return null;
    }
}
