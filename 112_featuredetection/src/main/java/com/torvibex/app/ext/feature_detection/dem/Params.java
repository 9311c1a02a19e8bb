/*
 * Holds the DEM creator's settings in fields, gives them their defaults in reset (which the
 * constructor calls) and lays values from a key-to-object map over them in setDetectionParameters.
 * Number and boolean keys are read from the value's text through Numbers, with the current field
 * passed as the fallback. String keys and the area are only replaced when the map holds them. The
 * value-of-interest constants take the values of CreateDEMfromOPC's constants, and
 * getValuesOfInterest pairs them with labels for a choice property. Both property-list methods
 * give the same three entries: pixel size, target invalid value and gap filling.
 */
package com.torvibex.app.ext.feature_detection.dem;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.ItemHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Settings of the DEM creator: the source (point cloud, DEM or TIN), the target DEM and how its
 * pixel heights are made. The keys are shared by the detectors that make a DEM on the way (ghosts).
 */
public class Params implements Parameters {

    /* Keys. */
    public static String SOURCE_FILENAME = "creator.dem_path";
    public static String TARGET_FILE_NAME = "creator.target_filename";
    public static String TARGET_CRS = "creator.target_crs";
    /**
     * The only key whose value is an object rather than text; setDetectionParameters takes it only
     * when it is a CRSSpatialObject.
     */
    public static String AREA = "creator.area_limitation";
    public static String SOURCE_INVALID_VALUE = "demcreator.source_invalid_value";
    public static String TARGET_INVALID_VALUE = "demcreator.target_invalid_value";
    public static String PIXEL_SIZE = "demcreator.pixel_size";
    public static String PIXEL_PTS_MIN = "demcreator.pixel_pts_min";
    public static String NOISE_THICKNESS = "demcreator.noise_thickness";
    public static String HORIZONTAL_NEIGHBORHOOD = "demcreator.horizontal_neighborhood";
    public static String VERTICAL_NEIGHBORHOOD = "demcreator.vertical_neighborhood";
    public static String REMOVE_NON_HORIZONTAL = "demcreator.remove_non_horizontal";
    public static String REMOVE_CAR_ROOFS = "demcreator.remove_car_roofs";
    public static String FILL_GAPS = "demcreator.fill_gaps";
    public static String VALUE_OF_INTEREST = "demcreator.value_of_interest";
    public static String POINTCLOUD_PIXEL_SIZE = "detector.pointcloud_pixel_size";
    public static String SECTION_SIZE = "demcreator.section_size";
    /**
     * The two classification keys are the same strings as the crosswalk detector's, so one map can
     * carry them to both.
     */
    public static String CLASSIFICATION_INCLUDE = "detector.classification_classes_include";
    public static String CLASSIFICATION_EXCLUDE = "detector.classification_classes_exclude";

    /* Which height a pixel takes from its points. */
    public static int VALUE_OF_INTEREST_AVERAGE = CreateDEMfromOPC.VALUE_OF_INTEREST_AVERAGE;
    public static int VALUE_OF_INTEREST_HIGHEST = CreateDEMfromOPC.VALUE_OF_INTEREST_HIGHEST;
    public static int VALUE_OF_INTEREST_LOWEST = CreateDEMfromOPC.VALUE_OF_INTEREST_LOWEST;
    public static int VALUE_OF_INTEREST_MEDIAN = CreateDEMfromOPC.VALUE_OF_INTEREST_MEDIAN;

    /* Defaults. */
    public static double PIXEL_SIZE_DEFAULT = 0.5;
    public static int PIXEL_PTS_MIN_DEFAULT = 1;
    /**
     * Used for both the source and the target invalid value in reset.
     */
    public static double INVALID_VALUE_DEFAULT = -9999.0;
    public static double NOISE_THICKNESS_DEFAULT = 0.2;
    public static int HORIZONTAL_NEIGHBORHOOD_DEFAULT = 3;
    public static double VERTICAL_NEIGHBORHOOD_DEFAULT = 1.0;
    public static boolean REMOVE_NON_HORIZONTAL_DEFAULT = false;
    public static boolean REMOVE_CAR_ROOFS_DEFAULT = false;
    public static boolean FILL_GAPS_DEFAULT = true;
    public static double POINTCLOUD_PIXEL_SIZE_DEFAULT = 0.0;

    protected String _sourceFilename;
    protected String _targetFilename;
    protected String _targetCRS;
    protected CRSSpatialObject _area;
    protected double _invalidValueSource;
    protected double _invalidValueTarget;
    protected double _pixelSize;
    /**
     * Boxed, but reset always fills it from an int default, and it is passed back to
     * Numbers.getInteger as its own fallback.
     */
    protected Integer _pixelMinPts;
    protected double _noiseThickness;
    protected int _horizontalNeighborhood;
    protected double _verticalNeighborhood;
    protected boolean _removeNonHorizontal;
    protected boolean _removeCarRoofs;
    protected boolean _fillGaps;
    protected int _valueOfInterest;
    protected double _pointCloudPixelSize;
    /**
     * Stays null until a SECTION_SIZE key arrives.
     */
    protected Double _sectionSize;
    /**
     * Null after reset, and replaced only when the map holds the matching key.
     */
    protected Integer[] _classificationInclude;
    protected Integer[] _classificationExclude;

    public Params() {
        // Calling reset keeps the defaults in one place for both a new object and a reused one.
        reset();
    }

    /**
     * The choices of the value of interest, for a choice property.
     * @return average, highest, lowest and median
     */
    public static List<ItemHolder> getValuesOfInterest() {
        // The list order sets the order of the choices shown, with average first to match the
        // default set in reset.
        List<ItemHolder> items = new ArrayList<ItemHolder>();
        items.add(new ItemHolder(VALUE_OF_INTEREST_AVERAGE, "Average Z"));
        items.add(new ItemHolder(VALUE_OF_INTEREST_HIGHEST, "Highest Z"));
        items.add(new ItemHolder(VALUE_OF_INTEREST_LOWEST, "Lowest Z"));
        items.add(new ItemHolder(VALUE_OF_INTEREST_MEDIAN, "Median Z"));
        return items;
    }

    @Override
    public void reset() {
        _sourceFilename = null;
        _targetFilename = null;
        _targetCRS = null;
        _area = null;
        _invalidValueSource = INVALID_VALUE_DEFAULT;
        _invalidValueTarget = INVALID_VALUE_DEFAULT;
        _pixelSize = PIXEL_SIZE_DEFAULT;
        _pixelMinPts = PIXEL_PTS_MIN_DEFAULT;
        _noiseThickness = NOISE_THICKNESS_DEFAULT;
        _horizontalNeighborhood = HORIZONTAL_NEIGHBORHOOD_DEFAULT;
        _verticalNeighborhood = VERTICAL_NEIGHBORHOOD_DEFAULT;
        _removeNonHorizontal = REMOVE_NON_HORIZONTAL_DEFAULT;
        _removeCarRoofs = REMOVE_CAR_ROOFS_DEFAULT;
        _fillGaps = FILL_GAPS_DEFAULT;
        // Average is the default, whatever VALUE_OF_INTEREST_AVERAGE's number is.
        _valueOfInterest = VALUE_OF_INTEREST_AVERAGE;
        _pointCloudPixelSize = POINTCLOUD_PIXEL_SIZE_DEFAULT;
        /* No section size: the point cloud creation chooses its own. */
        _sectionSize = null;
        _classificationInclude = null;
        _classificationExclude = null;
    }

    /* The text of a value, or null. */
    private static String text(Map<String, Object> parameters, String key) {
        // A missing key or null value gives null here instead of a NullPointerException from
        // toString.
        Object value = parameters.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public void setDetectionParameters(Map<String, Object> parameters) {
        if (parameters == null)
            return;
        // Replaced only when present, so a later call without the key keeps the filename set
        // earlier.
        if (parameters.get(SOURCE_FILENAME) != null)
            _sourceFilename = text(parameters, SOURCE_FILENAME);
        if (parameters.get(TARGET_FILE_NAME) != null)
            _targetFilename = text(parameters, TARGET_FILE_NAME);
        if (parameters.get(TARGET_CRS) != null)
            _targetCRS = text(parameters, TARGET_CRS);
        // The instanceof test also turns away null and values of other types, which leave _area as
        // it was.
        if (parameters.get(AREA) instanceof CRSSpatialObject)
            _area = (CRSSpatialObject) parameters.get(AREA);
        // The current value is passed as the fallback, so each call only overrides what Numbers
        // can read from the text.
        _invalidValueSource = Numbers.getDouble(text(parameters, SOURCE_INVALID_VALUE), _invalidValueSource);
        _invalidValueTarget = Numbers.getDouble(text(parameters, TARGET_INVALID_VALUE), _invalidValueTarget);
        _pixelSize = Numbers.getDouble(text(parameters, PIXEL_SIZE), _pixelSize);
        _pixelMinPts = Numbers.getInteger(text(parameters, PIXEL_PTS_MIN), _pixelMinPts);
        _noiseThickness = Numbers.getDouble(text(parameters, NOISE_THICKNESS), _noiseThickness);
        _horizontalNeighborhood = Numbers.getInteger(text(parameters, HORIZONTAL_NEIGHBORHOOD), _horizontalNeighborhood);
        _verticalNeighborhood = Numbers.getDouble(text(parameters, VERTICAL_NEIGHBORHOOD), _verticalNeighborhood);
        _removeNonHorizontal = Numbers.getBoolean(text(parameters, REMOVE_NON_HORIZONTAL), _removeNonHorizontal);
        _removeCarRoofs = Numbers.getBoolean(text(parameters, REMOVE_CAR_ROOFS), _removeCarRoofs);
        _fillGaps = Numbers.getBoolean(text(parameters, FILL_GAPS), _fillGaps);
        _valueOfInterest = Numbers.getInteger(text(parameters, VALUE_OF_INTEREST), _valueOfInterest);
        _pointCloudPixelSize = Numbers.getDouble(text(parameters, POINTCLOUD_PIXEL_SIZE), _pointCloudPixelSize);
        // Unlike the other numbers, the fallback here is 20.0 and not the previous section size,
        // so a present but unreadable value can still replace an earlier size.
        if (text(parameters, SECTION_SIZE) != null)
            _sectionSize = Numbers.getDouble(text(parameters, SECTION_SIZE), 20.0);
        // Tested with containsKey, not a null check, so a key mapped to null still reaches
        // getClassificationClasses with null text.
        if (parameters.containsKey(CLASSIFICATION_INCLUDE))
            _classificationInclude = ParametersUtils.getClassificationClasses(text(parameters, CLASSIFICATION_INCLUDE));
        if (parameters.containsKey(CLASSIFICATION_EXCLUDE))
            _classificationExclude = ParametersUtils.getClassificationClasses(text(parameters, CLASSIFICATION_EXCLUDE));
    }

    /** The lists depend on the source; the creator gives them through CreateDEMfrom*. */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // Only these three settings are offered as properties; the other fields are set through
        // the map alone.
        List<DetectionPropertyDefinition> list = new ArrayList<DetectionPropertyDefinition>();
        list.add(new DetectionPropertyDefinition("automated", "algorithm", PIXEL_SIZE, "7", _pixelSize, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", TARGET_INVALID_VALUE, "7", _invalidValueTarget, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", FILL_GAPS, "1", _fillGaps, null, true));
        return list.toArray(new DetectionPropertyDefinition[list.size()]);
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        // The measure function shows the same list as the automated run.
        return getDetectionPropertyList();
    }
}
