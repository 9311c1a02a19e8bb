package com.torvibex.app.ext.feature_detection.boxes;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.detector.model.PointCloudPointer;
import com.torvibex.detection.detector.model.PointCloudSelectionPointer;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.ItemHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The parameters of the box detection.
 */
public class Params implements Parameters {

    /** What the box gives (see ParamsDefinition). */
    protected String _boxOption;
    /** The area data set, null for none. */
    protected String _areaPath;
    /** The selection file of the points, null for none. */
    protected String _selectionFilepath;
    /** The point clouds to make a box of each, null for none. */
    protected PointCloudPointer[] _pointCloudPointers;
    /** The point cloud selections to make a box of each, null for none. */
    protected PointCloudSelectionPointer[] _pointCloudSelectionPointers;
    /** The file the boxes are written to. */
    protected String _targetFileName;
    /** The CRS the boxes are written in, null for the detector CRS. */
    protected String _targetCRS;
    /** The folder of the extension, null for none. */
    protected String _extensionDir;
    /** The thickness of the height slices (m). */
    protected double _sliceThickness;
    /** The fewest points of a slice that counts. */
    protected int _slicePtsMin;
    /** The largest height gap inside one object (m). */
    protected double _gapMax;
    /** Whether the outline of the selected points is the box outline. */
    protected boolean _getSelectionOutline;
    /** The classification classes included, null for all. */
    protected Integer[] classificationInclude;
    /** The classification classes excluded, null for none. */
    protected Integer[] classificationExclude;

    /**
     * Creates the parameters with their default values.
     */
    public Params() {
        reset();
    }

    @Override
    public void reset() {
        _boxOption = DetectionParameters.BOX_OPTION_DEFAULT;
        _areaPath = null;
        _selectionFilepath = null;
        _pointCloudPointers = null;
        _pointCloudSelectionPointers = null;
        _targetFileName = null;
        _targetCRS = null;
        _extensionDir = null;
        _sliceThickness = 0.1;
        _slicePtsMin = 2;
        _gapMax = 0.5;
        _getSelectionOutline = true;
        classificationInclude = null;
        classificationExclude = null;
    }

    @Override
    public void setDetectionParameters(Map<String, Object> p) {
        if (p == null) return;
        /* Each key on its own: a missing or unreadable value keeps the current one. */
        try { _boxOption = p.get(ParamsDefinition.BOX_OPTION).toString(); } catch (Exception e) {}
        try { _areaPath = text(p.get(ParamsDefinition.AREA_PATH)); } catch (Exception e) {}
        try { _selectionFilepath = text(p.get(ParamsDefinition.SELECTION_FILEPATH)); } catch (Exception e) {}
        try { _pointCloudPointers = (PointCloudPointer[]) p.get(ParamsDefinition.POINT_CLOUD_POINTERS); } catch (Exception e) {}
        try { _pointCloudSelectionPointers = (PointCloudSelectionPointer[]) p.get(ParamsDefinition.POINT_CLOUD_SELECTION_POINTERS); } catch (Exception e) {}
        try { _targetFileName = text(p.get(ParamsDefinition.TARGET_FILENAME)); } catch (Exception e) {}
        try { _targetCRS = text(p.get(ParamsDefinition.TARGET_CRS)); } catch (Exception e) {}
        try { _extensionDir = text(p.get(ParamsDefinition.EXTENSION_DIR)); } catch (Exception e) {}
        try { _sliceThickness = Numbers.getDouble(p.get(ParamsDefinition.SLICE_THICKNESS).toString()); } catch (Exception e) {}
        try { _slicePtsMin = Numbers.getInteger(p.get(ParamsDefinition.SLICE_PTS_MIN).toString(), _slicePtsMin); } catch (Exception e) {}
        try { _gapMax = Numbers.getDouble(p.get(ParamsDefinition.GAP_MAX).toString()); } catch (Exception e) {}
        try { _getSelectionOutline = Numbers.getBoolean(p.get(ParamsDefinition.GET_SELECTION_OUTLINE).toString(), _getSelectionOutline); } catch (Exception e) {}
        try { classificationInclude = ParametersUtils.getClassificationClasses(p.get(ParamsDefinition.CLASSIFICATION_INCLUDE).toString()); } catch (Exception e) {}
        try { classificationExclude = ParametersUtils.getClassificationClasses(p.get(ParamsDefinition.CLASSIFICATION_EXCLUDE).toString()); } catch (Exception e) {}
    }

    /* A text value; an empty text is null. A missing value throws, keeping the field. */
    private static String text(Object value) {
        String text = value.toString();
        return text.isEmpty() ? null : text;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        List<DetectionPropertyDefinition> p = new ArrayList<>();
        final String length = "7";
        final String algorithm = DetectionParameters.TYPE_ALGORITHM;
        List<ItemHolder> options = new ArrayList<>();
        for (String option : new String[] {ParamsDefinition.BOX_OPTION_1_GET_TOP, ParamsDefinition.BOX_OPTION_2_GET_BOTTOM,
                ParamsDefinition.BOX_OPTION_3_GET_TOP_BOTTOM, ParamsDefinition.BOX_OPTION_4_GET_TOP_COORD,
                ParamsDefinition.BOX_OPTION_5_GET_BOTTOM_COORD}) {
            options.add(new ItemHolder(option, option));
        }
        p.add(new DetectionPropertyDefinition("semi_automated", DetectionParameters.TYPE_OUTPUT, ParamsDefinition.BOX_OPTION, "3", _boxOption, true, options));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.SLICE_THICKNESS, length, _sliceThickness, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.SLICE_PTS_MIN, "4", _slicePtsMin, "#", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.GAP_MAX, length, _gapMax, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, "detector.classification_classes_title", "9", null, null, true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, null, ParamsDefinition.CLASSIFICATION_INCLUDE, "104", "", null, true, true, null, null));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, null, ParamsDefinition.CLASSIFICATION_EXCLUDE, "104", "", null, true, true, null, null));
        return p.toArray(new DetectionPropertyDefinition[p.size()]);
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return getDetectionPropertyListMeasureFunction();
    }
}
