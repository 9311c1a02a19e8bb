package com.torvibex.app.ext.feature_detection.rooftops;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The parameters of the rooftop detection.
 */
public class Params implements Parameters {

    /** Key: the radius around the user point in which the roof is searched (m). */
    protected static String SEARCH_RADIUS = "rooftopdetector.search_radius";
    /** Key: the size of the cells of the height grid (m). */
    protected static String CELL_SIZE = "rooftopdetector.cell_size";
    /** Key: the largest height step between two neighbouring cells of one roof (m). */
    protected static String MAX_STEP = "rooftopdetector.max_step";
    /** Key: the smallest height of a roof above the ground (m). */
    protected static String MIN_HEIGHT = "rooftopdetector.min_height";
    /** Key: the classification classes included in the analysis. */
    protected static String CLASSIFICATION_INCLUDE = "detector.classification_classes_include";
    /** Key: the classification classes excluded from the analysis. */
    protected static String CLASSIFICATION_EXCLUDE = "detector.classification_classes_exclude";

    /** The radius in which the roof is searched (m). */
    protected double _searchRadius;
    /** The cell size of the height grid (m). */
    protected double _cellSize;
    /** The largest height step inside one roof (m). */
    protected double _maxStep;
    /** The smallest height of a roof above the ground (m). */
    protected double _minHeight;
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
        _searchRadius = 20.0;
        _cellSize = 0.5;
        _maxStep = 0.4;
        _minHeight = 2.0;
        classificationInclude = null;
        classificationExclude = null;
    }

    @Override
    public void setDetectionParameters(Map<String, Object> p) {
        if (p == null) return;
        /* Each key on its own: a missing or unreadable value keeps the current one. */
        try { _searchRadius = Numbers.getDouble(p.get(SEARCH_RADIUS).toString()); } catch (Exception e) {}
        try { _cellSize = Numbers.getDouble(p.get(CELL_SIZE).toString()); } catch (Exception e) {}
        try { _maxStep = Numbers.getDouble(p.get(MAX_STEP).toString()); } catch (Exception e) {}
        try { _minHeight = Numbers.getDouble(p.get(MIN_HEIGHT).toString()); } catch (Exception e) {}
        try { classificationInclude = ParametersUtils.getClassificationClasses(p.get(CLASSIFICATION_INCLUDE).toString()); } catch (Exception e) {}
        try { classificationExclude = ParametersUtils.getClassificationClasses(p.get(CLASSIFICATION_EXCLUDE).toString()); } catch (Exception e) {}
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        List<DetectionPropertyDefinition> p = new ArrayList<>();
        final String length = "7";
        final String algorithm = DetectionParameters.TYPE_ALGORITHM;
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, SEARCH_RADIUS, length, _searchRadius, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, CELL_SIZE, length, _cellSize, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, MAX_STEP, length, _maxStep, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, MIN_HEIGHT, length, _minHeight, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, "detector.classification_classes_title", "9", null, null, true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, null, CLASSIFICATION_INCLUDE, "104", "", null, true, true, null, null));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, null, CLASSIFICATION_EXCLUDE, "104", "", null, true, true, null, null));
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
}
