package com.torvibex.app.ext.feature_detection.fences;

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
 * The parameters of the fence detection.
 */
public class Params implements Parameters {

    /** The distance between two profiles (m). */
    protected double _segmentsLength;
    /** The largest shift of a profile from the previous one (m). */
    protected double _maxStep;
    /** The step of the shifts tried when fitting a profile (m). */
    protected double _step;
    /** The size of the box around the top of the fence (m). */
    protected double _sizeInner;
    /** The distance that joins two points of one fence (m). */
    protected double _proxDist;
    /** The longest fence followed in each direction (m). */
    protected double _maxLength;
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
        _segmentsLength = 0.5;
        _maxStep = 0.3;
        _step = 0.02;
        _sizeInner = 0.2;
        _proxDist = 0.15;
        _maxLength = 200.0;
        classificationInclude = null;
        classificationExclude = null;
        _pointCloudSelection = null;
    }

    @Override
    public void setDetectionParameters(Map<String, Object> p) {
        if (p == null) return;
        /* Each key on its own: a missing or unreadable value keeps the current one. */
        try { _segmentsLength = Numbers.getDouble(p.get(ParamsDefinition.SEGMENTS_LENGTH).toString()); } catch (Exception e) {}
        try { _maxStep = Numbers.getDouble(p.get(ParamsDefinition.MAX_STEP).toString()); } catch (Exception e) {}
        try { _step = Numbers.getDouble(p.get(ParamsDefinition.STEP).toString()); } catch (Exception e) {}
        try { _sizeInner = Numbers.getDouble(p.get(ParamsDefinition.SIZE_INNER).toString()); } catch (Exception e) {}
        try { _proxDist = Numbers.getDouble(p.get(ParamsDefinition.PROX_DIST).toString()); } catch (Exception e) {}
        try { _maxLength = Numbers.getDouble(p.get(ParamsDefinition.MAX_LENGTH).toString()); } catch (Exception e) {}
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
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.SEGMENTS_LENGTH, length, _segmentsLength, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.MAX_STEP, length, _maxStep, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.SIZE_INNER, length, _sizeInner, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.PROX_DIST, length, _proxDist, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.MAX_LENGTH, length, _maxLength, "m", true));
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
