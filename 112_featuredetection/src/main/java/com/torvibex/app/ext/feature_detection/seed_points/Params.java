/*
 * Holds the seed point detector's settings in the form the Parameters interface expects. The
 * constructor calls reset for defaults, and setDetectionParameters then overwrites only the keys
 * present in a map. The property lists expose only the z offset for editing. The selection
 * pointers, target file and CRS are read under keys shared with the generic detection parameters,
 * have no default and stay null until a map supplies them.
 */
package com.torvibex.app.ext.feature_detection.seed_points;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
import com.torvibex.tool.Numbers;

import java.util.Map;

/**
 * Settings of the seed point detector: the selections (one object each) to make seed points of,
 * the file to write them to and the height of a seed point above the lowest point of its object.
 */
public class Params implements Parameters {

    public static String SELECTION_POINTERS = DetectionParameters.POINT_CLOUD_SELECTION_POINTERS;
    public static String TARGET_FILENAME = DetectionParameters.RESULTS_TARGET_FILENAME;
    public static String TARGET_CRS = DetectionParameters.RESULTS_TARGET_CRS;
    public static String Z_OFFSET = "seedpointdetector.z_offset";

    public static double Z_OFFSET_DEFAULT = 1.0;

    protected PointCloudSelectionPointer[] _selectionPointers;
    protected String _targetFilename;
    protected String _targetCRS;
    protected double _zOffset;

    public Params() {
        reset();
    }

    @Override
    public void reset() {
        _selectionPointers = null;
        _targetFilename = null;
        _targetCRS = null;
        _zOffset = Z_OFFSET_DEFAULT;
    }

    @Override
    public void setDetectionParameters(Map<String, Object> parameters) {
        // A null map leaves every field as it is.
        if (parameters == null)
            return;
        // The pointers are taken only when the value is already a PointCloudSelectionPointer
        // array; a value of any other type is ignored and the earlier pointers are kept.
        if (parameters.get(SELECTION_POINTERS) instanceof PointCloudSelectionPointer[])
            _selectionPointers = (PointCloudSelectionPointer[]) parameters.get(SELECTION_POINTERS);
        if (parameters.get(TARGET_FILENAME) != null)
            _targetFilename = parameters.get(TARGET_FILENAME).toString();
        if (parameters.get(TARGET_CRS) != null)
            _targetCRS = parameters.get(TARGET_CRS).toString();
        // The value is read from its string form, with the current offset passed to
        // Numbers.getDouble as the fallback.
        if (parameters.get(Z_OFFSET) != null)
            _zOffset = Numbers.getDouble(parameters.get(Z_OFFSET).toString(), _zOffset);
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // The z offset is the only editable property, shown with its current value in metres.
        return new DetectionPropertyDefinition[] { new DetectionPropertyDefinition("automated", "algorithm", Z_OFFSET, "7", _zOffset, "m", true) };
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        return getDetectionPropertyList();
    }
}
