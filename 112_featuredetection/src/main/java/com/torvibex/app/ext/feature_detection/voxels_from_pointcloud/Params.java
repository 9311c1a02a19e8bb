/*
 * Holds the voxel detector's inputs as fields that reset fills with defaults and
 * setDetectionParameters then overlays from a map. The objects arrive as pointer arrays. The size,
 * point minimum, file name and CRS arrive as values that are turned into text and parsed. The same
 * two editable properties serve both the plain and the measure-function property lists.
 */
package com.torvibex.app.ext.feature_detection.voxels_from_pointcloud;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.detector.model.PointCloudPointer;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
import com.torvibex.tool.Numbers;

import java.util.Map;

/**
 * Settings of the voxel detector: the objects (selections of the point cloud, or point clouds of
 * their own), the voxel size, the fewest points of a kept voxel and the result file.
 */
public class Params implements Parameters {

    public static String SELECTION_POINTERS = DetectionParameters.POINT_CLOUD_SELECTION_POINTERS;
    public static String POINT_CLOUD_POINTERS = DetectionParameters.POINT_CLOUD_POINTERS;
    public static String TARGET_FILENAME = DetectionParameters.RESULTS_TARGET_FILENAME;
    public static String TARGET_CRS = DetectionParameters.RESULTS_TARGET_CRS;
    public static String VOXEL_SIZE = "voxeldetector.voxel_size";
    public static String VOXEL_PTS_MIN = "voxeldetector.voxel_points_min";

    /**
     * reset reads these public, non-final defaults each time it runs, so a changed default applies
     * from the next reset on.
     */
    public static double VOXEL_SIZE_DEFAULT = 0.5;
    public static int VOXEL_PTS_MIN_DEFAULT = 1;

    protected PointCloudSelectionPointer[] _selectionPointers;
    protected PointCloudPointer[] _pointCloudPointers;
    protected String _targetFilename;
    protected String _targetCRS;
    protected double _voxelSize;
    protected int _voxelPtsMin;

    public Params() {
        reset();
    }

    @Override
    public void reset() {
        _selectionPointers = null;
        _pointCloudPointers = null;
        _targetFilename = null;
        _targetCRS = null;
        _voxelSize = VOXEL_SIZE_DEFAULT;
        _voxelPtsMin = VOXEL_PTS_MIN_DEFAULT;
    }

    @Override
    public void setDetectionParameters(Map<String, Object> parameters) {
        if (parameters == null)
            return;
        // A pointer list is taken only when the entry is an array of the expected type. An entry
        // of any other type is ignored, and the previous list stays.
        if (parameters.get(SELECTION_POINTERS) instanceof PointCloudSelectionPointer[])
            _selectionPointers = (PointCloudSelectionPointer[]) parameters.get(SELECTION_POINTERS);
        if (parameters.get(POINT_CLOUD_POINTERS) instanceof PointCloudPointer[])
            _pointCloudPointers = (PointCloudPointer[]) parameters.get(POINT_CLOUD_POINTERS);
        if (parameters.get(TARGET_FILENAME) != null)
            _targetFilename = parameters.get(TARGET_FILENAME).toString();
        if (parameters.get(TARGET_CRS) != null)
            _targetCRS = parameters.get(TARGET_CRS).toString();
        // Numbers are parsed from the entry's text with the current value as fallback, so a voxel
        // size of 0.25 may be given as a Double or as the string "0.25".
        if (parameters.get(VOXEL_SIZE) != null)
            _voxelSize = Numbers.getDouble(parameters.get(VOXEL_SIZE).toString(), _voxelSize);
        if (parameters.get(VOXEL_PTS_MIN) != null)
            _voxelPtsMin = Numbers.getInteger(parameters.get(VOXEL_PTS_MIN).toString(), _voxelPtsMin);
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // A new array is built on each call from the current size and minimum, so it reflects the
        // last update or reset.
        return new DetectionPropertyDefinition[] {
                new DetectionPropertyDefinition("automated", "algorithm", VOXEL_SIZE, "7", _voxelSize, "m", true),
                new DetectionPropertyDefinition("automated", "algorithm", VOXEL_PTS_MIN, "4", _voxelPtsMin, "#", true) };
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        // Measure functions are offered the same two properties.
        return getDetectionPropertyList();
    }
}
