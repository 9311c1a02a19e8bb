package com.torvibex.app.ext.feature_detection.crosswalks;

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
 * The parameters of the crosswalk detection.
 */
public class Params implements Parameters {

    /** The width of one stripe (m). */
    protected double _stripeSize;
    /** The space between two stripes (m). */
    protected double _spaceSize;
    /** The stripe length of a generic crosswalk (m). */
    protected double _defaultLength;
    /** The half width of the search area around the user line (m). */
    protected double _searchRadius;
    /** The repositioning step along the crosswalk (m). */
    protected double _stepXY;
    /** The largest rotation tried (degrees). */
    protected double _maxAngle;
    /** The rotation step (degrees). */
    protected double _stepAngle;
    /** The radius around a stripe corner that gives its elevation (m). */
    protected double _contextRadius;
    /** The height margin around the user coordinates (m). */
    protected double _marginGround;
    /** Whether a generic crosswalk is made from the user line. */
    protected boolean _returnGeneric;
    /** Whether each stripe is returned as its own feature. */
    protected boolean _returnStripes;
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
        _stripeSize = 0.5;
        _spaceSize = 0.5;
        _defaultLength = 3.0;
        _searchRadius = 2.0;
        _stepXY = 0.05;
        _maxAngle = 10.0;
        _stepAngle = 1.0;
        _contextRadius = 0.2;
        _marginGround = 0.3;
        _returnGeneric = false;
        _returnStripes = false;
        classificationInclude = null;
        classificationExclude = null;
        _pointCloudSelection = null;
    }

    @Override
    public void setDetectionParameters(Map<String, Object> p) {
        if (p == null) return;
        /* Each key on its own: a missing or unreadable value keeps the current one. */
        try { _stripeSize = Numbers.getDouble(p.get(ParamsDefinition.STRIPE_SIZE).toString()); } catch (Exception e) {}
        try { _spaceSize = Numbers.getDouble(p.get(ParamsDefinition.SPACE_SIZE).toString()); } catch (Exception e) {}
        try { _defaultLength = Numbers.getDouble(p.get(ParamsDefinition.DEFAULT_LENGTH).toString()); } catch (Exception e) {}
        try { _searchRadius = Numbers.getDouble(p.get(ParamsDefinition.SEARCH_RADIUS).toString()); } catch (Exception e) {}
        try { _stepXY = Numbers.getDouble(p.get(ParamsDefinition.STEP_XY).toString()); } catch (Exception e) {}
        try { _maxAngle = Numbers.getDouble(p.get(ParamsDefinition.MAX_ANGLE).toString()); } catch (Exception e) {}
        try { _stepAngle = Numbers.getDouble(p.get(ParamsDefinition.STEP_ANGLE).toString()); } catch (Exception e) {}
        try { _contextRadius = Numbers.getDouble(p.get(ParamsDefinition.CONTEXT_RADIUS).toString()); } catch (Exception e) {}
        try { _marginGround = Numbers.getDouble(p.get(ParamsDefinition.MARGIN_GROUND).toString()); } catch (Exception e) {}
        try { _returnGeneric = Numbers.getBoolean(p.get(ParamsDefinition.RETURN_GENERIC).toString(), _returnGeneric); } catch (Exception e) {}
        try { _returnStripes = Numbers.getBoolean(p.get(ParamsDefinition.RETURN_STRIPES).toString(), _returnStripes); } catch (Exception e) {}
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
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.STRIPE_SIZE, length, _stripeSize, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.SPACE_SIZE, length, _spaceSize, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.SEARCH_RADIUS, length, _searchRadius, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", DetectionParameters.TYPE_OUTPUT, null, ParamsDefinition.RETURN_GENERIC, "101",
                _returnGeneric, null, true, false, null, new String[] {ParamsDefinition.DEFAULT_LENGTH}));
        p.add(new DetectionPropertyDefinition("semi_automated", DetectionParameters.TYPE_OUTPUT, null, ParamsDefinition.DEFAULT_LENGTH, length,
                _defaultLength, "m", true, true, null, null));
        p.add(new DetectionPropertyDefinition("semi_automated", DetectionParameters.TYPE_OUTPUT, null, ParamsDefinition.RETURN_STRIPES, "1",
                _returnStripes, null, true, false, null, null));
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
     * The detection parameters given on a command line, one argument a key
     * (-crosswalkdetector.stripe_size:0.4).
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
