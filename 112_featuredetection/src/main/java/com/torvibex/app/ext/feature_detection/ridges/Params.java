/*
 * Holds the ridge tracing settings in public fields that the tracing code reads directly, such as
 * the step length, search width, height tolerance, empty-step limit and maximum length, plus the
 * optional line count, template path, point cloud selection and class filters. The constructor
 * installs defaults through reset; setDetectionParameters then lays a property map over them, and
 * getParameters builds such a map from command-line arguments under the same keys.
 * getDetectionPropertyList describes the editable settings, seeded with the current values.
 */
package com.torvibex.app.ext.feature_detection.ridges;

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
 * Settings of the ridge tracing (single ridges, and the lines of a multiple ridge): how far each
 * step goes, how wide and high the search across the ridge reaches, how many empty steps end a
 * ridge, and the point cloud selection and classes to use.
 */
public class Params implements Parameters {

    public static final String STEP_LENGTH = "ridgedetector.step_length";
    public static final String SEARCH_WIDTH = "ridgedetector.search_width";
    public static final String HEIGHT_TOLERANCE = "ridgedetector.height_tolerance";
    public static final String GAPS_MAX = "ridgedetector.gaps_max";
    public static final String LENGTH_MAX = "ridgedetector.length_max";
    public static final String NUMBER_OF_LINES = DetectionParameters.NUMBER_OF_LINES;
    public static final String RIDGE_TEMPLATE = "multipleridgedetector.template_path";
    public static final String POINT_CLOUD_SELECTION = DetectionParameters.POINT_CLOUD_SELECTION;
    public static final String CLASSIFICATION_INCLUDE = DetectionParameters.CLASSIFICATION_CLASSES_INCLUDE;
    public static final String CLASSIFICATION_EXCLUDE = DetectionParameters.CLASSIFICATION_CLASSES_EXCLUDE;

    /**
     * Step length, search width and height tolerance are in metres; the tracer widens its height
     * search by the tolerance times one plus the empty steps so far, so 0.5 after two empty steps
     * searches 1.5 m up and down.
     */
    public double _stepLength;
    public double _searchWidth;
    public double _heightTolerance;
    /**
     * The tracer ends one direction after this many empty steps in a row; with 3, the fourth empty
     * step stops it.
     */
    public int _gapsMax;
    public double _lengthMax;
    public Integer _numberOfLines;
    public String _ridgeTemplate;
    public String _pointCloudSelection;
    public Integer[] classificationInclude;
    public Integer[] classificationExclude;

    /**
     * Defaults come from reset, so a new instance and a reset one hold the same values.
     */
    public Params() {
        reset();
    }

    @Override
    public void reset() {
        _stepLength = 0.5;
        _searchWidth = 0.5;
        _heightTolerance = 0.5;
        _gapsMax = 3;
        _lengthMax = 200.0;
        _numberOfLines = null;
        _ridgeTemplate = null;
        _pointCloudSelection = null;
        classificationInclude = null;
        classificationExclude = null;
    }

    /**
     * Any map value is read through its string form; a missing key or a null value gives null.
     */
    private static String text(Map<String, Object> parameters, String key) {
        Object value = parameters.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public void setDetectionParameters(Map<String, Object> parameters) {
        // A null map leaves every setting as it was.
        if (parameters == null)
            return;
        // The current value is passed as the second argument, so a missing key keeps the setting
        // unchanged between calls.
        _stepLength = Numbers.getDouble(text(parameters, STEP_LENGTH), _stepLength);
        _searchWidth = Numbers.getDouble(text(parameters, SEARCH_WIDTH), _searchWidth);
        _heightTolerance = Numbers.getDouble(text(parameters, HEIGHT_TOLERANCE), _heightTolerance);
        _gapsMax = Numbers.getInteger(text(parameters, GAPS_MAX), _gapsMax);
        _lengthMax = Numbers.getDouble(text(parameters, LENGTH_MAX), _lengthMax);
        // The line count stays null unless its key carries a value, and then 2 is passed as the
        // default.
        if (text(parameters, NUMBER_OF_LINES) != null)
            _numberOfLines = Numbers.getInteger(text(parameters, NUMBER_OF_LINES), 2);
        // An empty template path or selection is ignored, so neither can be cleared back to null
        // through the map.
        if (text(parameters, RIDGE_TEMPLATE) != null && !text(parameters, RIDGE_TEMPLATE).isEmpty())
            _ridgeTemplate = text(parameters, RIDGE_TEMPLATE);
        if (text(parameters, POINT_CLOUD_SELECTION) != null && !text(parameters, POINT_CLOUD_SELECTION).isEmpty())
            _pointCloudSelection = text(parameters, POINT_CLOUD_SELECTION);
        // The class filters use containsKey instead, so a key present with a null value still
        // reaches getClassificationClasses, with null.
        if (parameters.containsKey(CLASSIFICATION_INCLUDE))
            classificationInclude = ParametersUtils.getClassificationClasses(text(parameters, CLASSIFICATION_INCLUDE));
        if (parameters.containsKey(CLASSIFICATION_EXCLUDE))
            classificationExclude = ParametersUtils.getClassificationClasses(text(parameters, CLASSIFICATION_EXCLUDE));
    }

    /**
     * The settings given on a command line (-key:value, same keys as the property map).
     * @param arguments the command line
     * @return the settings found
     */
    public static TreeMap<String, Object> getParameters(Arguments arguments) {
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        for (String key : new String[] { STEP_LENGTH, SEARCH_WIDTH, HEIGHT_TOLERANCE, GAPS_MAX, LENGTH_MAX, NUMBER_OF_LINES,
                RIDGE_TEMPLATE, POINT_CLOUD_SELECTION, CLASSIFICATION_INCLUDE, CLASSIFICATION_EXCLUDE }) {
            // An exception from the argument lookup counts as the key not being given, so one bad
            // key does not stop the others.
            try {
                String value = arguments.getValue(key);
                // Only values that are present are stored, so passing the map to
                // setDetectionParameters changes only the settings given on the command line.
                if (value != null)
                    parameters.put(key, value);
            } catch (Exception ex) {
                /* Not given. */
            }
        }
        return parameters;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        List<DetectionPropertyDefinition> list = new ArrayList<DetectionPropertyDefinition>();
        // Each numeric entry carries the current field value, so the list reflects any settings
        // applied before it was built.
        list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", STEP_LENGTH, "7", _stepLength, "m", true));
        list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", SEARCH_WIDTH, "7", _searchWidth, "m", true));
        list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", HEIGHT_TOLERANCE, "7", _heightTolerance, "m", true));
        list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", GAPS_MAX, "4", _gapsMax, "#", true));
        list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", LENGTH_MAX, "7", _lengthMax, "m", true));
        // The untyped entry comes before the include and exclude class entries.
        list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", "detector.classification_classes_title", "9", null, null, true));
        list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", null, CLASSIFICATION_INCLUDE, "104", "", null, true, true, null, null));
        list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", null, CLASSIFICATION_EXCLUDE, "104", "", null, true, true, null, null));
        return list.toArray(new DetectionPropertyDefinition[list.size()]);
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        // Measure functions get exactly the same list as ordinary detection.
        return getDetectionPropertyList();
    }
}
