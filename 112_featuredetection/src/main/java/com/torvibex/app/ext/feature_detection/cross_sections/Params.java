/*
 * Holds the settings of a cross-section detection run and moves them between a string-keyed map
 * and typed fields. The constructor calls reset(), so every field starts from a known default
 * before any input is applied. getDetectionPropertyList() describes a subset of the settings as
 * property definitions and uses the current field values as their values. setDetectionParameters()
 * reads values back by the same key constants and changes only the fields whose keys are present
 * and readable. The two profile types share one value-of-interest field, and the order in which
 * setDetectionParameters reads the keys decides which type's entry ends up in that field.
 */
package com.torvibex.app.ext.feature_detection.cross_sections;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.ItemHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parameters of the cross sections detection.
 */
public class Params implements Parameters {
    /* Main */
    protected String _path3DFilePath;
    /**
     * The path, directory and CRS strings are copied from the map with toString(), so they keep
     * whatever text the caller supplied, and they stay null after reset() until a key provides
     * them.
     */
    protected String _targetDir;
    protected String _targetCRS;
    protected String _extensionDir;
    /**
     * Stored as null instead of an empty string, so code that reads it only needs a null check to
     * know whether a line file was given.
     */
    protected String _freeSectionLinePath;
    protected boolean _createSections;
    protected boolean _prepareSections;
    protected boolean _detectProfiles;
    protected boolean _recalculateSlopes;
    /**
     * A boxed Integer, so null can stand for "no single section chosen"; setDetectionParameters
     * turns the parsed value -1 into null.
     */
    protected Integer _prepareOneSection;

    protected double _crossSectionHeight;
    protected double _offset;
    protected double _interval;
    protected double _crossSectionThickness;

    /**
     * Expected to hold one of the WIDTH_OPTION_* constants below, which decide which of the width
     * fields that follow apply; reset() selects WIDTH_OPTION_FIXED.
     */
    protected int _width_option;
    protected double _widthFixed;
    protected double _widthLeft;
    protected double _widthRight;
    protected String _widthObjectFilepath;

    protected boolean _profileDetectionTypeLinear;
    protected double _profilePointInterval;
    protected boolean _profileDetectionTypeCircular;
    protected double _profilePointIntervalDeg;
    protected double _profileTrajectoryVerticalOffset;
    protected double _profilePointRadius;
    protected String _profileComparisonPath;
    protected Double referenceArea = null;
    /**
     * Shared by linear and circular profile detection: both value-of-interest definitions display
     * this field, and both map keys write it.
     */
    protected int _valueOfInterest;

    protected boolean _fitLines;
    protected double _distPtsLineMax;

    protected boolean _filterByTime;
    protected double _timeGap;
    protected boolean _filterByHeight;
    protected double _zGap;
    protected int _clusterPtsMin;
    protected int _clusterToUse;

    protected double _pixelSize;
    protected boolean _updateSelection;

    /**
     * Parsed from a text setting by ParametersUtils; both arrays are null after reset() and stay
     * null if their key is missing.
     */
    protected Integer[] _classificationInclude;
    protected Integer[] _classificationExclude;

    /* Defined properties */
    protected static String PATH_FILEPATH = "detector.trajectory_path";
    /**
     * These strings are the keys looked up in the map given to setDetectionParameters, so they
     * must match the caller's keys exactly; note that the prefixes differ between groups
     * ("detector.", "detectedFeatures.", "cross_sections_detector.", "cross_sections.").
     */
    protected static String TARGET_DIR = "detectedFeatures.results_target_dirpath";
    protected static String TARGET_CRS = "detector.results_target_crs";
    protected static String EXTENSION_DIR = "detector.extension_directory";
    protected static String FREE_SECTION_LINE_PATH = "detector.lines_path";
    protected static String CREATE_SECTIONS = "cross_sections_detector.create_sections";
    protected static String PREPARE_SECTIONS = "cross_sections_detector.prepare_sections";
    protected static String DETECT_PROFILES = "cross_sections_detector.detect_profiles";
    protected static String RECALCULATE_SLOPES = "cross_sections_detector.recalculate_slopes";
    protected static String PREPARE_ONE_SECTION = "cross_sections_detector.prepare_one_section";

    protected static String CROSS_SECTION_HEIGHT = "cross_sections_detector.section_height";
    protected static String OFFSET = "cross_sections_detector.offset";
    protected static String INTERVAL = "cross_sections_detector.interval";
    protected static String THICKNESS = "cross_sections_detector.thickness";

    protected static String WIDTH_OPTION = "cross_sections_detector.width_option";
    /**
     * Numeric codes compared with _width_option; the map carries one of them as an integer under
     * WIDTH_OPTION.
     */
    protected static int WIDTH_OPTION_FIXED = 0;
    protected static int WIDTH_OPTION_LEFT_RIGHT_OFFSET = 1;
    protected static int WIDTH_OPTION_2_LINES = 2;
    protected static int WIDTH_OPTION_AREA = 3;
    protected static String WIDTH_FIXED = "cross_sections_detector.width_fixed";
    protected static String WIDTH_LEFT = "cross_sections_detector.width_left";
    protected static String WIDTH_RIGHT = "cross_sections_detector.width_right";
    protected static String WIDTH_OBJECT_FILEPATH = "cross_sections_detector.width_object_filepath";

    protected static String PROFILE_DETECTION_TYPE_LINEAR = "cross_sections_detector.profile_detection_type_linear";
    protected static String PROFILE_POINT_INTERVAL = "cross_sections_detector.profile_point_interval";
    protected static String VALUE_OF_INTEREST_LINEAR = "cross_sections_detector.value_of_interest_linear";
    protected static String PROFILE_DETECTION_TYPE_CIRCULAR = "cross_sections_detector.profile_detection_type_circular";
    protected static String PROFILE_POINT_INTERVAL_DEG = "cross_sections_detector.profile_point_interval_deg";
    protected static String PROFILE_TRAJECTORY_VERTICAL_OFFSET = "cross_sections_detector.profile_trajectory_vertical_offset";
    protected static String VALUE_OF_INTEREST_CIRCULAR = "cross_sections_detector.value_of_interest_circular";
    protected static String PROFILE_POINT_RADIUS = "cross_sections_detector.profile_point_radius";
    protected static String PROFILE_COMPARISON_PATH = "cross_sections_detector.profile_comparison_path";
    protected static String FIT_LINES = "cross_sections_detector.profile_fit_lines";
    protected static String DIST_PTS_TO_LINE_MAX = "cross_sections_detector.dist_pts_to_line_max";

    protected static String FILTER_BY_TIME = "cross_sections.filter_by_time";
    protected static String TIME_GAP = "cross_sections.time_gap";
    protected static String FILTER_BY_HEIGHT = "cross_sections.filter_by_height";
    protected static String Z_GAP = "cross_sections.z_gap";
    protected static String CLUSTER_PTS_MIN = "cross_sections.cluster_pts_min";
    protected static String CLUSTER_TO_USE = "cross_sections.cluster_to_use";

    protected static String POINTCLOUD_PIXEL_SIZE = "detector.pointcloud_pixel_size";
    protected static String UPDATE_SELECTION = "cross_sections.update_selection";

    protected static String POINTCLOUD_CLASSIFICATION_INCLUDE = "detector.classification_classes_include";
    protected static String POINTCLOUD_CLASSIFICATION_EXCLUDE = "detector.classification_classes_exclude";


    /**
     * Calling reset() here means a new instance already has the defaults that
     * getDetectionPropertyList shows before any parameters are set.
     */
    public Params() {
        reset();
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction(){
        // Returns null, not an empty array, so callers of this method have to handle null
        // themselves.
        return null;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // Definitions are added in display order and copied to an array at the end. Path,
        // section-size, width, classification and comparison keys are read by
        // setDetectionParameters but are not listed here.
        List<DetectionPropertyDefinition> pD = new ArrayList<DetectionPropertyDefinition>();

        //Linear detection
        pD.add(new DetectionPropertyDefinition("automated", "algorithm", null, PROFILE_DETECTION_TYPE_LINEAR, "101", _profileDetectionTypeLinear, null, true, false, null, new String[]{PROFILE_POINT_INTERVAL, VALUE_OF_INTEREST_LINEAR}, new String[]{PROFILE_DETECTION_TYPE_CIRCULAR}));
        pD.add(new DetectionPropertyDefinition("automated", "algorithm", null, PROFILE_POINT_INTERVAL, "7", _profilePointInterval, "m", true, true, null, null ));
        List<ItemHolder> linearItems = new ArrayList<ItemHolder>();
        // The item keys come from the DEM detector's VALUE_OF_INTEREST constants, so the integer
        // that is stored is the same code that reset() uses as its default.
        linearItems.add(new ItemHolder(com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_AVERAGE,"Average Z"));
        linearItems.add(new ItemHolder(com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_HIGHEST,"Highest Z"));
        linearItems.add(new ItemHolder(com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_LOWEST,"Lowest Z"));
        linearItems.add(new ItemHolder(com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_MEDIAN,"Median Z"));
        // Displays _valueOfInterest, the same field that the circular definition below displays,
        // so both lists show one shared selection.
        pD.add(new DetectionPropertyDefinition("automated", "algorithm", null, VALUE_OF_INTEREST_LINEAR, "10", _valueOfInterest, null, true, true, linearItems, null ));

        //Circular detection
        pD.add(new DetectionPropertyDefinition("automated", "algorithm", null, PROFILE_DETECTION_TYPE_CIRCULAR, "101", _profileDetectionTypeCircular, null, true, false, null, new String[]{PROFILE_POINT_INTERVAL_DEG, PROFILE_TRAJECTORY_VERTICAL_OFFSET, VALUE_OF_INTEREST_CIRCULAR}, new String[]{PROFILE_DETECTION_TYPE_LINEAR}));
        pD.add(new DetectionPropertyDefinition("automated", "algorithm", null, PROFILE_POINT_INTERVAL_DEG, "7", _profilePointIntervalDeg, "deg", true, true, null, null ));
        pD.add(new DetectionPropertyDefinition("automated", "algorithm", null, PROFILE_TRAJECTORY_VERTICAL_OFFSET, "7", _profileTrajectoryVerticalOffset, "m", true, true, null, null ));
        List<ItemHolder> circularItems = new ArrayList<ItemHolder>();
        circularItems.add(new ItemHolder(com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_AVERAGE,"Average"));
        // The circular list reuses the HIGHEST and LOWEST codes but labels them "Inner" and
        // "Outer", so the stored integer is the same whichever type of profile detection is
        // active.
        circularItems.add(new ItemHolder(com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_HIGHEST,"Inner"));
        circularItems.add(new ItemHolder(com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_LOWEST,"Outer"));
        circularItems.add(new ItemHolder(com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_MEDIAN,"Median"));
        pD.add(new DetectionPropertyDefinition("automated", "algorithm", null, VALUE_OF_INTEREST_CIRCULAR, "10", _valueOfInterest, null, true, true, circularItems, null ));
        pD.add(new DetectionPropertyDefinition("automated", "algorithm", null, PROFILE_POINT_RADIUS, "7", _profilePointRadius, "m", true, false, null, null ));

        // Each boolean filter toggle lists the numeric settings that belong to it: line fitting
        // owns the distance limit, time filtering owns the gap, and height filtering owns the gap,
        // the minimum cluster size and the cluster choice.
        pD.add(new DetectionPropertyDefinition("automated", "algorithm", null, FIT_LINES, "1", _fitLines, null, true, false, null, new String[]{DIST_PTS_TO_LINE_MAX}));
        pD.add(new DetectionPropertyDefinition("automated", "algorithm", null, DIST_PTS_TO_LINE_MAX, "7", _distPtsLineMax, "m", true, true, null, null ));
        pD.add(new DetectionPropertyDefinition("automated", "algorithm", null, FILTER_BY_TIME, "1", _filterByTime, null, true, false, null, new String[]{TIME_GAP}));
        pD.add(new DetectionPropertyDefinition("automated", "algorithm", null, TIME_GAP, "7", _timeGap, "sec", true, true, null, null ));
        pD.add(new DetectionPropertyDefinition("automated", "algorithm", null, FILTER_BY_HEIGHT, "1", _filterByHeight, null, true, false, null, new String[]{Z_GAP, CLUSTER_PTS_MIN, CLUSTER_TO_USE}));
        pD.add(new DetectionPropertyDefinition("automated", "algorithm", null, Z_GAP, "7", _zGap, "m", true, true, null, null ));
        pD.add(new DetectionPropertyDefinition("automated", "algorithm", null, CLUSTER_PTS_MIN, "4", _clusterPtsMin, "#", true, true, null, null ));
        List<ItemHolder> list = new ArrayList<ItemHolder>();
        // Offers the HeightFilter cluster codes; reset() selects BOTTOM_CLUSTER.
        list.add(new ItemHolder(HeightFilter.BOTTOM_CLUSTER,"Bottom"));
        list.add(new ItemHolder(HeightFilter.TOP_CLUSTER,"Top"));
        pD.add(new DetectionPropertyDefinition("automated", "algorithm", null, CLUSTER_TO_USE, "10", _clusterToUse, null, true, true, list, null ));

        // Built with the shorter constructor, which takes no item list and no related-key arrays.
        pD.add(new DetectionPropertyDefinition("automated", "algorithm", POINTCLOUD_PIXEL_SIZE, "7", _pixelSize, "m", true));

        pD.add(new DetectionPropertyDefinition("automated", "algorithm", null, UPDATE_SELECTION, "1", _updateSelection, null, true, false, null, null ));

        // Passing an array of the right size lets toArray fill that array instead of allocating a
        // new one; the list is rebuilt on each call, so the result reflects the current field
        // values.
        DetectionPropertyDefinition[] ret = new DetectionPropertyDefinition[pD.size()];
        ret = pD.toArray(ret);
        return ret;
    }

    @Override
    public void setDetectionParameters(Map<String, Object> p) {
        // Each key gets its own try block. A missing key makes p.get return null, so toString()
        // throws and that field keeps its previous value, while the remaining keys are still read.
        try {
            _path3DFilePath = p.get(PATH_FILEPATH).toString();
        } catch (Exception ex) {
        }

        try {
            _targetDir = p.get(TARGET_DIR).toString();
        } catch (Exception ex) {
        }

        try {
            _targetCRS = p.get(TARGET_CRS).toString();
        } catch (Exception ex) {
        }

        try {
            _extensionDir = p.get(EXTENSION_DIR).toString();
        } catch (Exception ex) {
        }

        try {
            // An empty path string is turned into null to match the reset() state, so "given but
            // blank" and "not given" look the same to later code.
            _freeSectionLinePath = p.get(FREE_SECTION_LINE_PATH).toString();
            if(_freeSectionLinePath.isEmpty()) _freeSectionLinePath = null;
        } catch (Exception ex) {
        }

        try {
            // The field's current value is passed as the second argument, so the default from
            // reset() or an earlier call is what the helper receives as its fallback.
            _createSections = Numbers.getBoolean(p.get(CREATE_SECTIONS).toString(), _createSections);
        } catch (Exception ex) {
        }

        try {
            _prepareSections = Numbers.getBoolean(p.get(PREPARE_SECTIONS).toString(), _prepareSections);
        } catch (Exception ex) {
        }

        try {
            _detectProfiles = Numbers.getBoolean(p.get(DETECT_PROFILES).toString(), _detectProfiles);
        } catch (Exception ex) {
        }

        try {
            _recalculateSlopes = Numbers.getBoolean(p.get(RECALCULATE_SLOPES).toString(), _recalculateSlopes);
        } catch (Exception ex) {
        }

        try {
            // Passes -1 instead of the current value, so a value that cannot be parsed, or an
            // explicit -1, turns into null on the next line. For example, "4" gives 4 and "-1"
            // gives null, while a missing key leaves the old value in place.
            _prepareOneSection = Numbers.getInteger(p.get(PREPARE_ONE_SECTION).toString(), -1);
            if(_prepareOneSection == -1) _prepareOneSection = null;
        } catch (Exception ex) {
        }

        try {
            // getDouble takes no fallback argument, so a failed parse only leaves the old value in
            // place if it throws into this catch.
            _crossSectionHeight = Numbers.getDouble(p.get(CROSS_SECTION_HEIGHT).toString());
        } catch (Exception ex) {
        }

        try {
            _offset = Numbers.getDouble(p.get(OFFSET).toString());
        } catch (Exception ex) {
        }

        try {
            _interval = Numbers.getDouble(p.get(INTERVAL).toString());
        } catch (Exception ex) {
        }

        try {
            _crossSectionThickness = Numbers.getDouble(p.get(THICKNESS).toString());
        } catch (Exception ex) {
        }

        try {
            // Accepts any integer. Nothing here checks that the value is one of the WIDTH_OPTION_*
            // codes.
            _width_option = Numbers.getInteger(p.get(WIDTH_OPTION).toString(), _width_option);
        } catch (Exception ex) {
        }

        try {
            _widthFixed = Numbers.getDouble(p.get(WIDTH_FIXED).toString());
        } catch (Exception ex) {
        }

        try {
            _widthLeft = Numbers.getDouble(p.get(WIDTH_LEFT).toString());
        } catch (Exception ex) {
        }

        try {
            _widthRight = Numbers.getDouble(p.get(WIDTH_RIGHT).toString());
        } catch (Exception ex) {
        }

        try {
            _widthObjectFilepath = p.get(WIDTH_OBJECT_FILEPATH).toString();
        } catch (Exception ex) {
        }

        try {
            // The linear toggle is read before the linear value of interest, so the flag from this
            // same map decides whether that value is taken.
            _profileDetectionTypeLinear = Numbers.getBoolean(p.get(PROFILE_DETECTION_TYPE_LINEAR).toString(), _profileDetectionTypeLinear);
        } catch (Exception ex) {
        }

        try {
            _profilePointInterval = Numbers.getDouble(p.get(PROFILE_POINT_INTERVAL).toString());
        } catch (Exception ex) {
        }

        // The linear value of interest is only read while linear detection is on. If it is off,
        // this key is ignored and _valueOfInterest keeps its previous value.
        if(_profileDetectionTypeLinear) try {
            _valueOfInterest = Numbers.getInteger(p.get(VALUE_OF_INTEREST_LINEAR).toString(), _valueOfInterest);
        } catch (Exception ex) {
        }

        try {
            _profileDetectionTypeCircular = Numbers.getBoolean(p.get(PROFILE_DETECTION_TYPE_CIRCULAR).toString(), _profileDetectionTypeCircular);
        } catch (Exception ex) {
        }

        try {
            _profilePointIntervalDeg = Numbers.getDouble(p.get(PROFILE_POINT_INTERVAL_DEG).toString());
        } catch (Exception ex) {
        }

        try {
            _profileTrajectoryVerticalOffset = Numbers.getDouble(p.get(PROFILE_TRAJECTORY_VERTICAL_OFFSET).toString());
        } catch (Exception ex) {
        }
        // Read after the linear value, so if both toggles are true the circular entry overwrites
        // the linear one. For example, linear=2 and circular=3 leaves _valueOfInterest at 3.
        if(_profileDetectionTypeCircular) try {
            _valueOfInterest = Numbers.getInteger(p.get(VALUE_OF_INTEREST_CIRCULAR).toString(), _valueOfInterest);
        } catch (Exception ex) {
        }

        try {
            _profilePointRadius = Numbers.getDouble(p.get(PROFILE_POINT_RADIUS).toString());
        } catch (Exception ex) {
        }

        try {
            _fitLines = Numbers.getBoolean(p.get(FIT_LINES).toString(), _fitLines);
        } catch (Exception ex) {
        }

        try {
            _distPtsLineMax = Numbers.getDouble(p.get(DIST_PTS_TO_LINE_MAX).toString());
        } catch (Exception ex) {
        }

        try {
            _filterByTime = Numbers.getBoolean(p.get(FILTER_BY_TIME).toString(), _filterByTime);
        } catch (Exception ex) {
        }

        try {
            _timeGap = Numbers.getDouble(p.get(TIME_GAP).toString());
        } catch (Exception ex) {
        }

        try {
            _filterByHeight = Numbers.getBoolean(p.get(FILTER_BY_HEIGHT).toString(), _filterByHeight);
        } catch (Exception ex) {
        }

        try {
            _zGap = Numbers.getDouble(p.get(Z_GAP).toString());
        } catch (Exception ex) {
        }

        try {
            // The current value is the fallback, which after reset() is 3 points.
            _clusterPtsMin = Numbers.getInteger(p.get(CLUSTER_PTS_MIN).toString(), _clusterPtsMin);
        } catch (Exception ex) {
        }

        try {
            _clusterToUse = Numbers.getInteger(p.get(CLUSTER_TO_USE).toString(), _clusterToUse);
        } catch (Exception ex) {
        }

        try {
            _pixelSize = Numbers.getDouble(p.get(POINTCLOUD_PIXEL_SIZE).toString());
        } catch (Exception ex) {
        }

        try {
            _updateSelection = Numbers.getBoolean(p.get(UPDATE_SELECTION).toString(), _updateSelection);
        } catch (Exception ex) {
        }

        try {
            // The classification text is parsed into class numbers. A missing key leaves the
            // previous array, which is null after reset().
            _classificationInclude = ParametersUtils.getClassificationClasses(p.get(POINTCLOUD_CLASSIFICATION_INCLUDE).toString());
        } catch (Exception ex) {
        }

        try {
            _classificationExclude = ParametersUtils.getClassificationClasses(p.get(POINTCLOUD_CLASSIFICATION_EXCLUDE).toString());
        } catch (Exception ex) {
        }

        try {
            // This key is read last and is not shown in getDetectionPropertyList, so only callers
            // that put it in the map can set the comparison path.
            _profileComparisonPath = p.get(PROFILE_COMPARISON_PATH).toString();
        } catch (Exception ex) {
        }
    }

    @Override
    public void reset() {
        // Restores every field that setDetectionParameters can write; the output paths go back to
        // null and must come from the map before they are used.
        _path3DFilePath = null;
        _targetDir = null;
        _targetCRS = null;
        _extensionDir = null;
        _freeSectionLinePath = null;
        // By default only section creation is enabled; preparation, profile detection and slope
        // recalculation stay off until the map turns them on.
        _createSections = true;
        _prepareSections = false;
        _detectProfiles = false;
        _recalculateSlopes = false;
        _prepareOneSection = null;

        _crossSectionHeight = 1.;
        _offset = 0.;
        // Default geometry: sections every 10 units with no offset, height 1 and thickness 0.5, in
        // the same units as the "m" settings above.
        _interval = 10.;
        _crossSectionThickness = 0.5;

        // Fixed width is the default option. The left and right values of 5 each add up to the
        // fixed width of 10, so switching to left/right offsets keeps the same total.
        _width_option = WIDTH_OPTION_FIXED;
        _widthFixed = 10.;
        _widthLeft = 5.;
        _widthRight = 5.;
        _widthObjectFilepath = null;

        // Only linear profile detection is on by default, so before any map is applied just one of
        // the two value-of-interest keys can affect _valueOfInterest.
        _profileDetectionTypeLinear = true;
        _profilePointInterval = 1.;
        _profileDetectionTypeCircular = false;
        _profilePointIntervalDeg = 20.;
        _profileTrajectoryVerticalOffset = 1.;
        _profilePointRadius = 0.1;
        // AVERAGE is the default value of interest, and it is listed first in both item lists.
        _valueOfInterest = com.torvibex.app.ext.feature_detection.dem.Params.VALUE_OF_INTEREST_AVERAGE;

        _fitLines = false;
        _distPtsLineMax = 0.01;

        _filterByTime = false;
        _timeGap = 5.;
        _filterByHeight = false;
        _zGap = 0.1;
        _clusterPtsMin = 3;
        // Height filtering is off by default, but its gap, minimum cluster size and cluster choice
        // still have values, so they are already set if the toggle is switched on later.
        _clusterToUse = HeightFilter.BOTTOM_CLUSTER;

        // The pixel size starts at 0 and is only changed when the map supplies
        // POINTCLOUD_PIXEL_SIZE.
        _pixelSize = 0.;
        _updateSelection = false;

        _classificationInclude = null;
        _classificationExclude = null;
        _profileComparisonPath = null;
    }
}
