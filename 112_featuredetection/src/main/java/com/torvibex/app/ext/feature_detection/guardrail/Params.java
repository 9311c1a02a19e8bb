package com.torvibex.app.ext.feature_detection.guardrail;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.argument.Arguments;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The parameters of the guardrail detection.
 */
public class Params implements Parameters {

    /** The half width of the rail band around its axis (m). */
    protected double _searchAreaWidth;
    /** The height of the rail band below its top (m). */
    protected double _searchAreaHeight;
    /** The slice length (m). */
    protected double _stepLength;
    /** The lowest rail height above the ground (m). */
    protected double _minHeight;
    /** The highest rail height above the ground (m). */
    protected double _maxHeight;
    /** The fewest rail points in a slice. */
    protected int _minPoints;
    /** The longest gap inside one rail (m). */
    protected double _maxGap;
    /** The trajectory data set, null for none. */
    protected String _trajectoryPath;
    /** The classification classes included, null for all. */
    protected Integer[] classificationInclude;
    /** The classification classes excluded, null for none. */
    protected Integer[] classificationExclude;
    /** The class selection of the point cloud, null for the whole point cloud. */
    protected String _pointCloudSelection;

    /**
     * Creates the parameters with their default values.
     */
    public Params() {
        reset();
    }

    @Override
    public void reset() {
        _searchAreaWidth = ParametersUtils.getSearchAreaWidthGuardrail();
        _searchAreaHeight = ParametersUtils.getSearchAreaHeightGuardrail();
        _stepLength = 0.5;
        _minHeight = 0.3;
        _maxHeight = 1.5;
        _minPoints = 5;
        _maxGap = 2.0;
        _trajectoryPath = null;
        classificationInclude = null;
        classificationExclude = null;
        _pointCloudSelection = null;
    }

    @Override
    public void setDetectionParameters(Map<String, Object> p) {
        if (p == null) return;
        /* Each key on its own: a missing or unreadable value keeps the current one. */
        try { _searchAreaWidth = Numbers.getDouble(p.get(ParamsDefinition.SEARCH_AREA_WIDTH).toString()); } catch (Exception e) {}
        try { _searchAreaHeight = Numbers.getDouble(p.get(ParamsDefinition.SEARCH_AREA_HEIGHT).toString()); } catch (Exception e) {}
        try { _stepLength = Numbers.getDouble(p.get(ParamsDefinition.STEP_LENGTH).toString()); } catch (Exception e) {}
        try { _minHeight = Numbers.getDouble(p.get(ParamsDefinition.MIN_HEIGHT).toString()); } catch (Exception e) {}
        try { _maxHeight = Numbers.getDouble(p.get(ParamsDefinition.MAX_HEIGHT).toString()); } catch (Exception e) {}
        try { _minPoints = Numbers.getInteger(p.get(ParamsDefinition.MIN_POINTS).toString(), _minPoints); } catch (Exception e) {}
        try { _maxGap = Numbers.getDouble(p.get(ParamsDefinition.MAX_GAP).toString()); } catch (Exception e) {}
        try {
            _trajectoryPath = p.get(ParamsDefinition.TRAJECTORY_PATH).toString();
            if (_trajectoryPath.isEmpty()) _trajectoryPath = null;
        } catch (Exception e) {}
        try { classificationInclude = ParametersUtils.getClassificationClasses(p.get(ParamsDefinition.CLASSIFICATION_INCLUDE).toString()); } catch (Exception e) {}
        try { classificationExclude = ParametersUtils.getClassificationClasses(p.get(ParamsDefinition.CLASSIFICATION_EXCLUDE).toString()); } catch (Exception e) {}
        try {
            _pointCloudSelection = p.get(ParamsDefinition.POINT_CLOUD_SELECTION).toString();
            if (_pointCloudSelection.isEmpty()) _pointCloudSelection = null;
        } catch (Exception e) {}
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        List<DetectionPropertyDefinition> p = new ArrayList<>();
        final String length = "7";
        final String algorithm = DetectionParameters.TYPE_ALGORITHM;
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.SEARCH_AREA_WIDTH, length, _searchAreaWidth, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.SEARCH_AREA_HEIGHT, length, _searchAreaHeight, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.STEP_LENGTH, length, _stepLength, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.MIN_HEIGHT, length, _minHeight, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.MAX_HEIGHT, length, _maxHeight, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.MIN_POINTS, "4", _minPoints, "#", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.MAX_GAP, length, _maxGap, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, "detector.classification_classes_title", "9", null, null, true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, null, ParamsDefinition.CLASSIFICATION_INCLUDE, "104", "", null, true, true, null, null));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, null, ParamsDefinition.CLASSIFICATION_EXCLUDE, "104", "", null, true, true, null, null));
        return p.toArray(new DetectionPropertyDefinition[p.size()]);
    }

    /**
     * Not used by this detector: the settings show in the preference panel.
     * @return null
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return null;
    }

    /**
     * The detection parameters given on a command line, one argument a key.
     * @param arguments the command line
     * @return the parameters found, by key
     */
    protected static TreeMap<String, Object> getParameters(Arguments arguments) {
        TreeMap<String, Object> map = new TreeMap<>();
        for (String key : ParamsDefinition.getKeys()) {
            String value = arguments.getValue(key);
            if (value != null) map.put(key, value);
        }
        return map;
    }
}
