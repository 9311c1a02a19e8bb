/*
 * Holds the ground detector's settings, starting from the constants below through reset().
 * setDetectionParameters copies values from a key-to-value map into the fields, using
 * ParamsDefinition keys. The keep-ground flag, the advanced switch and the two classification
 * lists are read on every call, while the eight advanced fields are read only when the advanced
 * switch ends up true. getDetectionPropertyList turns the current field values back into property
 * definitions, and the measure-function variant returns the same list.
 */
package com.torvibex.app.ext.feature_detection.ground;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Settings of the ground detector. Without the advanced settings switched on, only "keep ground"
 * and the classification filters are read; the others keep their defaults.
 */
public class Params implements Parameters {

    public static final double VERTICAL_OFFSET_DEFAULT = 0.0;
    public static final double GROUND_THICKNESS_DEFAULT = 0.3;
    public static final double GRID_CELL_SIZE_DEFAULT = 1.0;
    public static final double GROUND_INCLINATION_MAX_DEFAULT = 15.0;
    public static final double SECTION_SIZE_DEFAULT = 50.0;

    protected boolean _keepGround;
    protected boolean _advancedSettings;
    protected double _verticalOffset;
    protected double _groundThickness;
    protected double _gridCellSize;
    protected boolean _detectGroundPlane;
    protected double _groundInclinationMax;
    protected boolean _checkIfThereIsGround;
    protected boolean _divideIntoSections;
    protected double _sectionSize;
    protected Integer[] _classificationInclude;
    protected Integer[] _classificationExclude;

    /**
     * Runs reset(), so a new instance holds the same values as one that has just been reset.
     */
    public Params() {
        reset();
    }

    @Override
    public void reset() {
        // Both flags, the three detection switches and the two class lists start off or null. Each
        // numeric setting takes its matching *_DEFAULT constant.
        _keepGround = false;
        _advancedSettings = false;
        _verticalOffset = VERTICAL_OFFSET_DEFAULT;
        _groundThickness = GROUND_THICKNESS_DEFAULT;
        _gridCellSize = GRID_CELL_SIZE_DEFAULT;
        _detectGroundPlane = false;
        _groundInclinationMax = GROUND_INCLINATION_MAX_DEFAULT;
        _checkIfThereIsGround = false;
        _divideIntoSections = false;
        _sectionSize = SECTION_SIZE_DEFAULT;
        _classificationInclude = null;
        _classificationExclude = null;
    }

    /* The text of a value, or null. */
    private static String text(Map<String, Object> parameters, String key) {
        // The result is null both when the key is absent and when it maps to null. Any other
        // object is turned into text with toString().
        Object value = parameters.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public void setDetectionParameters(Map<String, Object> parameters) {
        // A null map changes nothing, so the fields keep whatever reset() or earlier calls left in
        // them.
        if (parameters == null)
            return;
        // Each read also passes in the field's current value, so the value already held goes along
        // to Numbers as the second argument.
        _keepGround = Numbers.getBoolean(text(parameters, ParamsDefinition.KEEP_GROUND), _keepGround);
        // The switch is read before the advanced block is guarded, so a single map that turns it
        // on also has its advanced values read in the same call.
        _advancedSettings = Numbers.getBoolean(text(parameters, ParamsDefinition.ADVANCED_SETTINGS), _advancedSettings);
        // The classification lists are replaced only when their key is present. A key mapped to
        // null still replaces the list with the result for null text, while a missing key keeps
        // the current list.
        if (parameters.containsKey(ParamsDefinition.CLASSIFICATION_INCLUDE))
            _classificationInclude = ParametersUtils.getClassificationClasses(text(parameters, ParamsDefinition.CLASSIFICATION_INCLUDE));
        if (parameters.containsKey(ParamsDefinition.CLASSIFICATION_EXCLUDE))
            _classificationExclude = ParametersUtils.getClassificationClasses(text(parameters, ParamsDefinition.CLASSIFICATION_EXCLUDE));
        // With the switch off, the advanced fields are not reset. For example, a call with the
        // switch on and a ground thickness of 0.5 followed by a call with it off still leaves 0.5,
        // not 0.3.
        if (!_advancedSettings)
            return;
        _verticalOffset = Numbers.getDouble(text(parameters, ParamsDefinition.VERTICAL_OFFSET), _verticalOffset);
        _groundThickness = Numbers.getDouble(text(parameters, ParamsDefinition.GROUND_THICKNESS), _groundThickness);
        _gridCellSize = Numbers.getDouble(text(parameters, ParamsDefinition.GRID_CELL_SIZE), _gridCellSize);
        _detectGroundPlane = Numbers.getBoolean(text(parameters, ParamsDefinition.DETECT_GROUND_PLANE), _detectGroundPlane);
        _groundInclinationMax = Numbers.getDouble(text(parameters, ParamsDefinition.GROUND_INCLINATION_MAX), _groundInclinationMax);
        _checkIfThereIsGround = Numbers.getBoolean(text(parameters, ParamsDefinition.CHECK_IF_THERE_IS_GROUND), _checkIfThereIsGround);
        _divideIntoSections = Numbers.getBoolean(text(parameters, ParamsDefinition.DIVIDE_INTO_SECTIONS), _divideIntoSections);
        _sectionSize = Numbers.getDouble(text(parameters, ParamsDefinition.SECTION_SIZE), _sectionSize);
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // The definitions are built fresh on each call from the current field values, so they
        // reflect the latest reset() or setDetectionParameters.
        List<DetectionPropertyDefinition> properties = new ArrayList<DetectionPropertyDefinition>();
        properties.add(new DetectionPropertyDefinition("automated", "output", null, ParamsDefinition.KEEP_GROUND, "1", _keepGround, null, true, false, null, null));
        // The trailing array names the same eight keys that setDetectionParameters reads only when
        // the advanced switch is on.
        properties.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.ADVANCED_SETTINGS, "1", _advancedSettings, null, true, false, null,
                new String[] { ParamsDefinition.VERTICAL_OFFSET, ParamsDefinition.GROUND_THICKNESS, ParamsDefinition.GRID_CELL_SIZE,
                        ParamsDefinition.DETECT_GROUND_PLANE, ParamsDefinition.GROUND_INCLINATION_MAX, ParamsDefinition.CHECK_IF_THERE_IS_GROUND,
                        ParamsDefinition.DIVIDE_INTO_SECTIONS, ParamsDefinition.SECTION_SIZE }));
        properties.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.VERTICAL_OFFSET, "7", _verticalOffset, "m", true, true, null, null));
        properties.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.GROUND_THICKNESS, "7", _groundThickness, "m", true, true, null, null));
        properties.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.GRID_CELL_SIZE, "7", _gridCellSize, "m", true, true, null, null));
        properties.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.DETECT_GROUND_PLANE, "1", _detectGroundPlane, null, true, true, null, null));
        properties.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.GROUND_INCLINATION_MAX, "7", _groundInclinationMax, "deg", true, true, null, null));
        properties.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.CHECK_IF_THERE_IS_GROUND, "1", _checkIfThereIsGround, null, true, true, null, null));
        properties.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.DIVIDE_INTO_SECTIONS, "1", _divideIntoSections, null, true, true, null, null));
        properties.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.SECTION_SIZE, "7", _sectionSize, "m", true, true, null, null));
        // This entry uses the shorter constructor, with a title key instead of a parameter key,
        // and carries no value.
        properties.add(new DetectionPropertyDefinition("automated", "algorithm", "detector.classification_classes_title", "9", null, null, true));
        // Unlike the other entries, the class filters are given an empty string rather than the
        // stored Integer arrays.
        properties.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.CLASSIFICATION_INCLUDE, "104", "", null, true, true, null, null));
        properties.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.CLASSIFICATION_EXCLUDE, "104", "", null, true, true, null, null));
        return properties.toArray(new DetectionPropertyDefinition[properties.size()]);
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        // Both list methods return the same set of definitions, each call building a new array.
        return getDetectionPropertyList();
    }
}
