/*
 * Holds the settings of the 2D template detector. reset() gives each field a default.
 * setDetectionParameters copies values from a string-keyed map over those defaults, one key at a
 * time. The two list methods turn the current algorithm values back into
 * DetectionPropertyDefinition entries. The static key strings serve both directions, so a value
 * read under a key is listed under that same key. The constructor calls reset(), and
 * setDetectionParameters leaves a field as it was when its key is absent or unreadable, so the
 * result depends on whether reset() ran since the last load.
 */
package com.torvibex.app.ext.feature_detection.template2D;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.app.ext.feature_detection.math_tools.Percents;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements Parameters through setDetectionParameters, reset and the two list methods; all fields
 * and key strings are protected, so subclasses and classes in this package can read and change
 * them directly.
 */
public class Params implements Parameters{

    /**
     * Set only from a map value that is already a Coordinate object; no string parsing is done for
     * it.
     */
    protected Coordinate _testCoordinate;
    protected String _testCoordinateCRS;

    protected String _areasPath;

    protected String _trajectoryPath;
    protected String _trajectoryAreasPath;
    /**
     * The four trajectory limits default to 0 for the minimums and 10 for the maximums; they are
     * read from the map but neither list method emits them.
     */
    protected double _trajectory_left_max;
    protected double _trajectory_left_min;
    protected double _trajectory_right_max;
    protected double _trajectory_right_min;

    protected String _targetDir;
    protected String _targetFeaturesFilename;
    protected String _targetCandidatesPath;
    /**
     * Set to true by reset; setDetectionParameters has no key for it.
     */
    protected boolean _printCandidates;
    /**
     * Unlike the other target paths, which default to null, this one defaults to a file name in
     * reset.
     */
    protected String _targetFeatureAreasFilename;
    protected String _targetCRS;
    protected String _extensionDir;

    protected double _trajectorySection;
    protected double _groundTrajectoryOffset;
    protected double _groundThickness;
    protected int _intensityMin;
    protected double _proxDistance;
    protected int _pointsMin;
    /**
     * Defaults to 0.3 and is read under SEARCH_RADIUS_PROJECTION, but it does not appear in either
     * property list.
     */
    protected double _searchRadiusProjection;

    protected double _stepXY;
    protected double _stepAngle;
    protected double _maxAngle;
    /**
     * Both minimum percentages default to 0.8 and pass through Percents calls both when read from
     * the map and when listed.
     */
    protected double _matchPercentageMin;
    protected double _highIntensityPtsPercentageMin;

    protected double _pointCloudPixelSize;

    /**
     * Null by default; when set, they hold the classes that
     * ParametersUtils.getClassificationClasses parses from the map's string value.
     */
    protected Integer[] _classificationInclude;
    protected Integer[] _classificationExclude;

    protected String _seedPointsPath;

     // PARAMETER DEFINITION

    protected static String TEST_COORDINATES = "detector.test_coordinates";
    /**
     * Each key string is the map key used by setDetectionParameters and, for the algorithm values,
     * the property name in the list methods; none is final, so reassigning one changes both
     * directions at once.
     */
    protected static String TEST_COORDINATES_CRS = "detector.test_coordinates_crs";

    protected static String AREAS_PATH = "detector.areas_path";

    protected static String TRAJECTORY_PATH = "detector.trajectory_path";
    protected static String TRAJECTORY_AREAS_PATH = "detector.trajectory_areas_path";
    protected static String TRAJECTORY_LEFT_MAX = "detector.hor_left_max";
    protected static String TRAJECTORY_LEFT_MIN = "detector.hor_left_min";
    protected static String TRAJECTORY_RIGHT_MAX = "detector.hor_right_max";
    protected static String TRAJECTORY_RIGHT_MIN = "detector.hor_right_min";

    protected static String TARGET_DIR_PATH = "detectedFeatures.results_target_dirpath";
    protected static String TARGET_FEATURES_PATH = "detector.results_path";
    protected static String TARGET_CANDIDATES_PATH = "detector.candidate_path";
    protected static String TARGET_FEATURE_AREAS_PATH = "";
    protected static String TARGET_CRS = "detector.results_target_crs";
    protected static String EXTENSION_DIR = "detector.extension_directory";

    /**
     * Every key from here to CLASSIFICATION_EXCLUDE is emitted by the list methods except
     * SEARCH_RADIUS_PROJECTION, which is read but not listed.
     */
    protected static String TRAJECTORY_SECTION = "template2ddetector.trajectory_section";
    protected static String GROUND_TRAJECTORY_OFFSET = "template2ddetector.ground_trajectory_offset";
    /**
     * This key feeds the _groundThickness field, so key name and field name differ.
     */
    protected static String GROUND_MARGIN = "template2ddetector.margin_ground";
    protected static String INTENSITY_MIN = "detector.reflectivity_threshold";
    protected static String PROX_DISTANCE = "detector.clustering_distance";
    protected static String POINTS_MIN = "detector.feature_pts_min";
    protected static String SEARCH_RADIUS_PROJECTION = "template2ddetector.search_radius_projection";

    protected static String STEPXY = "templateextraction2d.step_xy";
    protected static String STEPANGLE = "templateextraction2d.step_angle";
    protected static String MAXANGLE = "templateextraction2d.max_angle";
    protected static String MATCH_PERCENT_MIN = "templateextraction2d.match_final_projection";
    protected static String HIGH_INTENS_PTS_PERCENT_MIN="templateextraction2d.high_intensity_pts_percent_min";

    protected static String POINTCLOUDPIXELSIZE = "detector.pointcloud_pixel_size";
    protected static String CLASSIFICATION_INCLUDE = "detector.classification_classes_include";
    protected static String CLASSIFICATION_EXCLUDE = "detector.classification_classes_exclude";

    protected static String SEED_POINTS_PATH = "detector.points_path";


    /**
     * Calling reset() here means a new instance holds every default before any map is applied.
     */
    public Params() {
        reset();
    }

    /**
     * Builds fifteen entries in the same order and with the same arguments as
     * getDetectionPropertyList, so the two arrays match entry for entry; each call creates new
     * definitions from the current field values.
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        List<DetectionPropertyDefinition> data = new ArrayList<>();

        // Each entry carries the key, a code string, the current field value, a unit label and
        // true; the code strings are passed through unchanged.
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                TRAJECTORY_SECTION, "7",  _trajectorySection, "m", true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                GROUND_TRAJECTORY_OFFSET, "7",  _groundTrajectoryOffset, "m", true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                GROUND_MARGIN, "7",  _groundThickness, "m", true));
        // The two integer values use a different code string from the doubles, and INTENSITY_MIN
        // carries no unit label.
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                INTENSITY_MIN, "4",  _intensityMin, null, true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                PROX_DISTANCE, "7",  _proxDistance, "m", true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                POINTS_MIN, "4",  _pointsMin, "#", true));

        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                STEPXY, "7",  _stepXY, "m", true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                STEPANGLE, "7",  _stepAngle, "deg", true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                MAXANGLE, "7",  _maxAngle, "deg", true));
         // The stored fraction is not listed directly: it goes through Percents.convertToPercent
         // and then Percents.convertToNDecimalPlaces with 2, so a change to either Percents method
         // changes what this entry shows.
         data.add(new DetectionPropertyDefinition("automated", "algorithm",
                MATCH_PERCENT_MIN, "7", Percents.convertToNDecimalPlaces(Percents.convertToPercent(_matchPercentageMin), 2), "%", true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                HIGH_INTENS_PTS_PERCENT_MIN, "7",  Percents.convertToNDecimalPlaces(Percents.convertToPercent(_highIntensityPtsPercentageMin),2), "%", true));

        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                POINTCLOUDPIXELSIZE, "7",  _pointCloudPixelSize, "m", true));


        // A title entry with no value comes before the two classification entries; those use the
        // longer constructor and are given no field value, so the parsed include and exclude
        // arrays are not reflected in the list.
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                "detector.classification_classes_title", "9", null, null, true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                null, CLASSIFICATION_INCLUDE, "104", "", null, true, true, null, null));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                null, CLASSIFICATION_EXCLUDE, "104", "", null, true, true, null, null));

        // Passing an array sized to the list makes toArray fill and return that array with exactly
        // one slot per entry.
        return data.toArray(new DetectionPropertyDefinition[data.size()]);
    }

    /**
     * Rebuilds the list from scratch on each call, so values changed by setDetectionParameters or
     * reset show up on the next call.
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {


        List<DetectionPropertyDefinition> data = new ArrayList<>();

        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                TRAJECTORY_SECTION, "7",  _trajectorySection, "m", true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                GROUND_TRAJECTORY_OFFSET, "7",  _groundTrajectoryOffset, "m", true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                GROUND_MARGIN, "7",  _groundThickness, "m", true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                INTENSITY_MIN, "4",  _intensityMin, null, true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                PROX_DISTANCE, "7", _proxDistance, "m", true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                POINTS_MIN, "4",  _pointsMin, "#", true));

        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                STEPXY, "7",  _stepXY, "m", true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                STEPANGLE, "7",  _stepAngle, "deg", true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                MAXANGLE, "7",  _maxAngle, "deg", true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                MATCH_PERCENT_MIN, "7", Percents.convertToNDecimalPlaces(Percents.convertToPercent(_matchPercentageMin), 2), "%", true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                HIGH_INTENS_PTS_PERCENT_MIN, "7",  Percents.convertToNDecimalPlaces(Percents.convertToPercent(_highIntensityPtsPercentageMin),2), "%", true));

        data.add(new DetectionPropertyDefinition("automated", "algorithm",
        POINTCLOUDPIXELSIZE, "7",  _pointCloudPixelSize, "m", true));

        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                "detector.classification_classes_title", "9", null, null, true));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                null, CLASSIFICATION_INCLUDE, "104", "", null, true, true, null, null));
        data.add(new DetectionPropertyDefinition("automated", "algorithm",
                null, CLASSIFICATION_EXCLUDE, "104", "", null, true, true, null, null));

        return data.toArray(new DetectionPropertyDefinition[data.size()]);
    }

    /**
     * Reads each key in its own try block so one bad value cannot stop the others. A missing key
     * makes params.get return null and the following toString throw; that exception is caught and
     * the field keeps its old value. For example, after reset a map without POINTS_MIN leaves
     * _pointsMin at 100. A null map makes every read throw, so no field changes.
     */
    @Override
    public void setDetectionParameters(Map<String, Object> params) {
        try {
            // Unlike the other keys, an absent key here assigns null, because casting null throws
            // nothing; a value of another type throws ClassCastException and the old value stays.
            _testCoordinate = (Coordinate) params.get(TEST_COORDINATES);
        } catch (Exception ex) {
        }
        try {
            _testCoordinateCRS = params.get(TEST_COORDINATES_CRS).toString();
        } catch (Exception ex) {
        }
        try {
            _areasPath = params.get(AREAS_PATH).toString();
            // An empty string is stored as null, so later code only has to test for null; for
            // example, AREAS_PATH mapped to an empty string gives _areasPath = null.
            if (_areasPath.isEmpty()) {
                _areasPath = null;
            }

        } catch (Exception ex) {

        }
        try {
            _trajectoryPath = params.get(TRAJECTORY_PATH).toString();
            if (_trajectoryPath.isEmpty()) {
                _trajectoryPath = null;
            }
        } catch (Exception ex) {
        }
        try {
            _trajectoryAreasPath = params.get(TRAJECTORY_AREAS_PATH).toString();
            if (_trajectoryAreasPath.isEmpty()) {
                _trajectoryAreasPath = null;
            }
        } catch (Exception ex) {

        }
        try {
            // Numbers.getDouble gets the value's string form, so a map holding a Double and one
            // holding a String take the same parsing path; any exception it throws keeps the
            // previous value.
            _trajectory_left_max = Numbers.getDouble(params.get(TRAJECTORY_LEFT_MAX).toString());
        } catch (Exception ex) {
        }
        try {
            _trajectory_left_min = Numbers.getDouble(params.get(TRAJECTORY_LEFT_MIN).toString());
        } catch (Exception ex) {
        }
        try {
            _trajectory_right_max = Numbers.getDouble(params.get(TRAJECTORY_RIGHT_MAX).toString());
        } catch (Exception ex) {
        }
        try {
            _trajectory_right_min = Numbers.getDouble(params.get(TRAJECTORY_RIGHT_MIN).toString());
        } catch (Exception ex) {
        }

        try {
            _targetDir = params.get(TARGET_DIR_PATH).toString();
            if (_targetDir.isEmpty()) {
                _targetDir = null;
            }
        } catch (Exception ex) {
        }
        try {
            // The string is assigned first and replaced by null when empty, which gives the same
            // outcome as the other path keys.
            String str = params.get(TARGET_FEATURES_PATH).toString();
            _targetFeaturesFilename = str;
            if (str.isEmpty()) {
                _targetFeaturesFilename = null;
            }
        } catch (Exception ex) {
        }
        try {
            String str = params.get(TARGET_CANDIDATES_PATH).toString();
            _targetCandidatesPath = str;
            if (str.isEmpty()) {
                _targetCandidatesPath = null;
            }
        } catch (Exception ex) {
        }
        try {
            String str = params.get(TARGET_FEATURE_AREAS_PATH).toString();
            _targetFeatureAreasFilename = str;
            if (str.isEmpty()) {
                _targetFeatureAreasFilename = null;
            }
        } catch (Exception ex) {
        }
        try {
            _targetCRS = params.get(TARGET_CRS).toString();
            if (_targetCRS.isEmpty()) {
                _targetCRS = null;
            }
        } catch (Exception ex) {
        }
        try {
            _extensionDir = params.get(EXTENSION_DIR).toString();
            if (_extensionDir.isEmpty()) {
                _extensionDir = null;
            }
        } catch (Exception ex) {
        }

        try {
            _trajectorySection = Numbers.getDouble(params.get(TRAJECTORY_SECTION).toString());
        } catch (Exception ex) {
        }
        try {
            _groundTrajectoryOffset = Numbers.getDouble(params.get(GROUND_TRAJECTORY_OFFSET).toString());
        } catch (Exception ex) {
        }
        try {
            _groundThickness = Numbers.getDouble(params.get(GROUND_MARGIN).toString());
        } catch (Exception ex) {
        }
        try {
            // Numbers.getInteger receives the current _intensityMin as its second argument along
            // with the string, unlike the getDouble calls, which take only the string.
            _intensityMin =  Numbers.getInteger(params.get(INTENSITY_MIN).toString(), _intensityMin);
        } catch (Exception ex) {
        }
        try {
            _proxDistance = Numbers.getDouble(params.get(PROX_DISTANCE).toString());
        } catch (Exception ex) {
        }
        try {
            _pointsMin = Numbers.getInteger(params.get(POINTS_MIN).toString(),_pointsMin);
        } catch (Exception ex) {
        }
        try {
            _searchRadiusProjection = Numbers.getDouble(params.get(SEARCH_RADIUS_PROJECTION).toString());
        } catch (Exception ex) {
        }
        try {
            _stepXY = Numbers.getDouble(params.get(STEPXY).toString());
        } catch (Exception ex) {
        }
        try {
            _stepAngle = Numbers.getDouble(params.get(STEPANGLE).toString());
        } catch (Exception ex) {
        }
        try {
            _maxAngle = Numbers.getDouble(params.get(MAXANGLE).toString());
        } catch (Exception ex) {
        }
        try {
            // The field stores the result of Percents.convertFromPercent on the parsed number,
            // while the list methods apply Percents.convertToPercent to the field, so a value that
            // is read and then listed passes through both calls.
            _matchPercentageMin = Percents.convertFromPercent(Numbers.getDouble(params.get(MATCH_PERCENT_MIN).toString()));
        } catch (Exception ex) {
        }
        try {
            _highIntensityPtsPercentageMin = Percents.convertFromPercent(Numbers.getDouble(params.get(HIGH_INTENS_PTS_PERCENT_MIN).toString()));
        } catch (Exception ex) {
        }

        try {
            _pointCloudPixelSize = Numbers.getDouble(params.get(POINTCLOUDPIXELSIZE).toString());
        } catch (Exception ex) {
        }
        try {
            // A missing key or a failed parse leaves the array as it was, which is null right
            // after reset.
            _classificationInclude = ParametersUtils.getClassificationClasses(params.get(CLASSIFICATION_INCLUDE).toString());
        } catch (Exception ex) {
        }
        try {
            _classificationExclude = ParametersUtils.getClassificationClasses(params.get(CLASSIFICATION_EXCLUDE).toString());
        } catch (Exception ex) {
        }
        try {
            _seedPointsPath = params.get(SEED_POINTS_PATH).toString();

            // Same empty-to-null rule as the other paths, so an empty seed path reads as no seed
            // points file.
            if (_seedPointsPath.isEmpty()) {
                _seedPointsPath = null;
            }
        } catch (Exception ex) {
        }

    }


    /**
     * Restores each field to its default. A caller that wants a map applied over defaults, rather
     * than over values loaded earlier, must call this before setDetectionParameters.
     */
    @Override
    public void reset() {
        _testCoordinate = null;
        _testCoordinateCRS = null;

        _areasPath = null;

        _trajectoryPath = null;
        _trajectoryAreasPath = null;
        // Left and right limits each default to a min of 0.0 and a max of 10.0.
        _trajectory_left_max = 10.0;
        _trajectory_left_min = 0.0;
        _trajectory_right_max = 10.0;
        _trajectory_right_min = 0.0;

        _targetDir = null;
        _targetFeaturesFilename = null;
        _targetCandidatesPath = null;
        _printCandidates = true;
        // This is the only output path given a non-null default; an incoming empty string still
        // turns it to null.
        _targetFeatureAreasFilename = "detected_features_areas.ovf";
        _targetCRS = null;
        _extensionDir = null;

        _trajectorySection = 2.0;
        _groundTrajectoryOffset = 0.0;
        _groundThickness = 0.2;
        // The integer defaults 15000 and 100 are the values handed to Numbers.getInteger as second
        // argument when a map is applied right after reset.
        _intensityMin = 15000;
        _proxDistance = 0.2;
        _pointsMin = 100;
        _searchRadiusProjection = 0.3;

        _stepXY = 0.05;
        _stepAngle = 2.0;
        _maxAngle = 45.0;
        // 0.8 is the stored form; the list methods show it only after the Percents conversion
        // calls.
        _matchPercentageMin = 0.8;
        _highIntensityPtsPercentageMin = 0.8;

        // Pixel size starts at 0.0 and is listed as that until a map supplies a value; the
        // classification arrays stay null until getClassificationClasses succeeds.
        _pointCloudPixelSize = 0.0;
        _classificationInclude = null;
        _classificationExclude = null;

        // Seed points path starts as null, the same state that an empty incoming value produces.
        _seedPointsPath = null;

    }
}
