package com.torvibex.app.ext.feature_detection.light_cones;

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
 * The parameters of the light cone detection.
 */
public class Params implements Parameters {

    /** The radius in which the lamp head is searched (m). */
    protected double _searchRadius;
    /** The distance that joins two points of the lamp head (m). */
    protected double _proxDist;
    /** The radius below the lamp in which the ground is searched (m). */
    protected double _groundRadius;
    /** The full opening angle of the cone (degrees). */
    protected double _lampFov;
    /** Whether the point cloud is coloured by the light. */
    protected boolean _getColorization;
    /** The attribute file of the colours, null for none. */
    protected String _targetColorizationPath;
    /** The selection file of the lit points, null for none. */
    protected String _targetSelectionPath;
    /** The classification classes included, null for all. */
    protected Integer[] classificationInclude;
    /** The classification classes excluded, null for none. */
    protected Integer[] classificationExclude;
    /** The selection of the point cloud, null for the whole point cloud. */
    protected String _pointCloudSelection;

    /**
     * Creates the parameters with their default values.
     */
    public Params() {
        reset();
    }

    @Override
    public void reset() {
        _searchRadius = 0.7;
        _proxDist = 0.15;
        _groundRadius = 1.0;
        _lampFov = 90.0;
        _getColorization = false;
        _targetColorizationPath = null;
        _targetSelectionPath = null;
        classificationInclude = null;
        classificationExclude = null;
        _pointCloudSelection = null;
    }

    @Override
    public void setDetectionParameters(Map<String, Object> p) {
        if (p == null) return;
        /* Each key on its own: a missing or unreadable value keeps the current one. */
        try { _searchRadius = Numbers.getDouble(p.get(ParamsDefinition.SEARCH_RADIUS).toString()); } catch (Exception e) {}
        try { _proxDist = Numbers.getDouble(p.get(ParamsDefinition.PROX_DIST).toString()); } catch (Exception e) {}
        try { _groundRadius = Numbers.getDouble(p.get(ParamsDefinition.GROUND_RADIUS).toString()); } catch (Exception e) {}
        try { _lampFov = Numbers.getDouble(p.get(ParamsDefinition.LAMP_FOV).toString()); } catch (Exception e) {}
        try { _getColorization = Numbers.getBoolean(p.get(ParamsDefinition.GET_COLORIZATION).toString(), _getColorization); } catch (Exception e) {}
        try { _targetColorizationPath = emptyToNull(p.get(ParamsDefinition.TARGET_COLORIZATION_PATH).toString()); } catch (Exception e) {}
        try { _targetSelectionPath = emptyToNull(p.get(ParamsDefinition.TARGET_SELECTION_PATH).toString()); } catch (Exception e) {}
        try { classificationInclude = ParametersUtils.getClassificationClasses(p.get(ParamsDefinition.CLASSIFICATION_INCLUDE).toString()); } catch (Exception e) {}
        try { classificationExclude = ParametersUtils.getClassificationClasses(p.get(ParamsDefinition.CLASSIFICATION_EXCLUDE).toString()); } catch (Exception e) {}
        try { _pointCloudSelection = emptyToNull(p.get(ParamsDefinition.POINT_CLOUD_SELECTION).toString()); } catch (Exception e) {}
    }

    private static String emptyToNull(String text) {
        return text.isEmpty() ? null : text;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        List<DetectionPropertyDefinition> p = new ArrayList<>();
        final String length = "7";
        final String algorithm = DetectionParameters.TYPE_ALGORITHM;
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.SEARCH_RADIUS, length, _searchRadius, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.PROX_DIST, length, _proxDist, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.GROUND_RADIUS, length, _groundRadius, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.LAMP_FOV, length, _lampFov, "°", true));
        p.add(new DetectionPropertyDefinition("semi_automated", DetectionParameters.TYPE_OUTPUT, null, ParamsDefinition.GET_COLORIZATION, "1", _getColorization, null, true, false, null, null));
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
