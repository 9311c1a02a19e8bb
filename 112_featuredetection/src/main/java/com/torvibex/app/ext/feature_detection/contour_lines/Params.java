/*
 * Holds the settings of the contour lines detector, which Detector reads straight from the
 * protected fields. reset sets the defaults. setDetectionParameters then overrides them from a
 * parameter map: the path and file name change only when their key has a non-null value, and the
 * classification classes only when their key is present. getDetectionPropertyList describes the
 * editable settings with their current values.
 */
package com.torvibex.app.ext.feature_detection.contour_lines;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Settings of the contour lines detector: where to write the lines, their height interval and the
 * cell size of the terrain grid they are traced on.
 */
public class Params implements Parameters {

    /**
     * These are the keys of the parameter map. The target and classification keys are the shared
     * detection keys, while the interval and cell size keys belong to this detector.
     */
    public static String TARGET_DIR_PATH = DetectionParameters.RESULTS_TARGET_DIRPATH;
    public static String TARGET_FILE_NAME = DetectionParameters.RESULTS_TARGET_FILENAME;
    public static String INTERVAL = "contourlinesdetector.interval";
    public static String CELL_SIZE = "contourlinesdetector.cell_size";
    public static String CLASSIFICATION_INCLUDE = DetectionParameters.CLASSIFICATION_CLASSES_INCLUDE;
    public static String CLASSIFICATION_EXCLUDE = DetectionParameters.CLASSIFICATION_CLASSES_EXCLUDE;

    /**
     * Detector traces levels from ceil(minZ / interval) * interval up to maxZ. With the default
     * interval of 1.0, a terrain from 3.4 to 6.2 gives lines at 4, 5 and 6.
     */
    public static double INTERVAL_DEFAULT = 1.0;
    public static double CELL_SIZE_DEFAULT = 1.0;
    public static String TARGET_FILE_NAME_DEFAULT = "contour_lines.ovf";

    /**
     * A null _targetDirPath makes createContourLines trace the lines but skip writing them and
     * return -1.
     */
    protected String _targetDirPath;
    protected String _targetFileName;
    protected double _interval;
    protected double _cellSize;
    protected Integer[] _classificationInclude;
    protected Integer[] _classificationExclude;

    public Params() {
        reset();
    }

    @Override
    public void reset() {
        _targetDirPath = null;
        _targetFileName = TARGET_FILE_NAME_DEFAULT;
        _interval = INTERVAL_DEFAULT;
        _cellSize = CELL_SIZE_DEFAULT;
        _classificationInclude = null;
        _classificationExclude = null;
    }

    /**
     * Gives null both when the key is absent and when it maps to null.
     */
    private static String text(Map<String, Object> parameters, String key) {
        Object value = parameters.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public void setDetectionParameters(Map<String, Object> parameters) {
        if (parameters == null)
            return;
        if (text(parameters, TARGET_DIR_PATH) != null)
            _targetDirPath = text(parameters, TARGET_DIR_PATH);
        if (text(parameters, TARGET_FILE_NAME) != null)
            _targetFileName = text(parameters, TARGET_FILE_NAME);
        // The current value is passed as the fallback of each parse.
        _interval = Numbers.getDouble(text(parameters, INTERVAL), _interval);
        _cellSize = Numbers.getDouble(text(parameters, CELL_SIZE), _cellSize);
        // Unlike the path and name, a classification key that is present with a null value still
        // reaches getClassificationClasses.
        if (parameters.containsKey(CLASSIFICATION_INCLUDE))
            _classificationInclude = ParametersUtils.getClassificationClasses(text(parameters, CLASSIFICATION_INCLUDE));
        if (parameters.containsKey(CLASSIFICATION_EXCLUDE))
            _classificationExclude = ParametersUtils.getClassificationClasses(text(parameters, CLASSIFICATION_EXCLUDE));
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        List<DetectionPropertyDefinition> list = new ArrayList<DetectionPropertyDefinition>();
        // Lists the interval and cell size in metres with their current values, then a title entry
        // and the include and exclude class entries.
        list.add(new DetectionPropertyDefinition("automated", "algorithm", INTERVAL, "7", _interval, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", CELL_SIZE, "7", _cellSize, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", "detector.classification_classes_title", "9", null, null, true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", null, CLASSIFICATION_INCLUDE, "104", "", null, true, true, null, null));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", null, CLASSIFICATION_EXCLUDE, "104", "", null, true, true, null, null));
        return list.toArray(new DetectionPropertyDefinition[list.size()]);
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        // The measure function offers the same properties as the detector.
        return getDetectionPropertyList();
    }
}
