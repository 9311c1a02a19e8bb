/*
 * Holds the settings of one traffic-sign detection run as mutable fields, and the constructor
 * fills them with defaults through reset(). setDetectionParameters copies values from a
 * string-keyed map, one field per try block. A key that is missing or null makes toString throw,
 * the exception is swallowed, and the field keeps its previous value. getDetectionPropertyList and
 * getDetectionPropertyListMeasureFunction report the current values as DetectionPropertyDefinition
 * arrays. The minimum match value is stored as a fraction and converted from and to a percent at
 * those two boundaries. Because only keys present in the map are overwritten, calling reset before
 * reuse is what clears values from an earlier run.
 */
package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.app.ext.feature_detection.math_tools.Percents;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Container for parameters of the traffic sign detection algorithm.
 */
public class Params implements Parameters {

    /**
     * Filled from TEST_COORDINATES either as an array or as a single coordinate wrapped into a
     * one-element array; null after reset.
     */
    protected Coordinate[] _testCoordinates;
    protected String _testCoordinatesCRS;

    protected String _projectPath;
    protected String _pointcloudPath;
    protected String _targetDirPath;
    protected String _targetCRS;

    protected String _resultOVFPath;
    protected String _candidates_ovfpath;
    protected String _extensionDirectory;

    protected boolean _getSelection;
    protected String _targetSelectionPathMF;

    protected boolean _getPointCloud;

    protected String _trajectoryPath;
    protected String _trajectoryAreasPath;
    /**
     * The max and vertical offsets are primitives with numeric defaults. The two min offsets below
     * are boxed Doubles, so they can stay null until the map supplies a value.
     */
    protected double _trajectory_left_max;
    protected Double _trajectory_left_min;
    protected double _trajectory_right_max;
    protected Double _trajectory_right_min;
    protected double _trajectory_vertical_up;
    protected double _trajectory_vertical_down;
    protected String _seedPointsPath;
    protected String _areasPath;
    protected double _trajectorySection;

    protected boolean _adaptiveReflectivity;
    protected int _minReflectivity;
    protected int _nullReflectivity;
    protected int _nPtsDefineMaxReflectCell;
    protected double _proxDist;
    protected int _dbscanMinPts;
    protected int _minPtsSign;
    protected double _sliceZSize;
    protected double _maxThickness;
    protected double _signMinHeight;
    protected double _minSignWidth;
    protected double _neighborhood;
    protected double _planeAngleTolerance;

    protected boolean _getShape;
    protected double _shapeCell;
    protected double _minMatchPercent;

    protected boolean _printShape;

    /**
     * Classification class filters parsed by ParametersUtils from the include and exclude keys;
     * null after reset and until those keys are supplied.
     */
    protected Integer[] classificationInclude;
    protected Integer[] classificationExclude;

    protected String _pointCloudSelection;

    /**
     *  Creates the parameters and reset all values to default
     */
    public Params() {
        // Without this call every field would start at Java zero values instead of the defaults,
        // for example 0 instead of 0.7 for the match fraction.
        reset();
    }

    @Override
    public void setDetectionParameters(Map<String, Object> parameters) {
        // A single Coordinate value makes this array cast throw, and the next line handles that
        // form; an array value makes the next line's cast throw instead. An absent key casts null
        // successfully and sets the field to null.
        try { _testCoordinates = (Coord3dDouble[]) parameters.get(ParamsDefinition.TEST_COORDINATES); } catch(Exception ignored){ }
        // Wraps a single coordinate so the rest of the code always sees an array; the null check
        // keeps a null value from replacing the array that was just read.
        try { Coordinate coord = (Coordinate)parameters.get(ParamsDefinition.TEST_COORDINATES); if(coord != null){ _testCoordinates = new Coordinate[]{coord}; }} catch(Exception ignored){ }
        // Every read below follows the same pattern: a missing key yields null, toString throws,
        // the catch swallows it, and the field keeps the value it had from reset or an earlier
        // call.
        try { _testCoordinatesCRS = parameters.get(ParamsDefinition.TEST_COORDINATES_CRS).toString(); } catch(Exception ignored){ }

        try { _projectPath = parameters.get(ParamsDefinition.PROJECT_LOCATION).toString(); } catch(Exception ignored){ }
        try { _targetDirPath = parameters.get(ParamsDefinition.TARGET_DIRPATH).toString(); } catch(Exception ignored){ }
        try { _targetCRS = parameters.get(ParamsDefinition.TARGET_CRS).toString(); } catch(Exception ignored){ }

        try { _resultOVFPath = parameters.get(ParamsDefinition.RESULTS_OVF_PATH).toString(); } catch(Exception ignored){ }
        try { _candidates_ovfpath = parameters.get(ParamsDefinition.RESULTS_OVF_PATH_CANDIDATES).toString(); } catch(Exception ignored){ }

        // The key is given as a literal string rather than a ParamsDefinition constant, so it must
        // match the caller's key exactly.
        try { _extensionDirectory = parameters.get("detector.extension_directory").toString(); } catch(Exception ignored){ }

        // Numbers.getBoolean receives the current field value as its second argument, so that
        // value is what the call falls back on.
        try { _getSelection = Numbers.getBoolean(parameters.get(ParamsDefinition.GET_SELECTION).toString(), _getSelection); } catch(Exception ignored){ }
        try { _targetSelectionPathMF = parameters.get(ParamsDefinition.TARGET_SELECTION_MF).toString(); } catch(Exception ignored){ }
        try { _getPointCloud = Numbers.getBoolean(parameters.get(ParamsDefinition.GET_POINTCLOUD).toString(), _getPointCloud); } catch(Exception ignored){ }

        try { _trajectoryPath = parameters.get(ParamsDefinition.TRAJECTORY_PATH).toString(); } catch(Exception ignored){ }
        try { _trajectoryAreasPath = parameters.get(ParamsDefinition.TRAJECTORY_AREAS_PATH).toString(); } catch(Exception ignored){ }
        // Unlike the boolean and integer reads, Numbers.getDouble takes no fallback argument, so
        // any failure to produce a value only surfaces as the swallowed exception.
        try { _trajectory_left_max = Numbers.getDouble(parameters.get(ParamsDefinition.TRAJECTORY_LEFT_MAX).toString()); } catch(Exception ignored){ }
        // The result is assigned to a boxed Double, so after a successful read this min offset is
        // no longer null.
        try { _trajectory_left_min = Numbers.getDouble(parameters.get(ParamsDefinition.TRAJECTORY_LEFT_MIN).toString()); } catch(Exception ignored){ }
        try { _trajectory_right_max = Numbers.getDouble(parameters.get(ParamsDefinition.TRAJECTORY_RIGHT_MAX).toString()); } catch(Exception ignored){ }
        try { _trajectory_right_min = Numbers.getDouble(parameters.get(ParamsDefinition.TRAJECTORY_RIGHT_MIN).toString()); } catch(Exception ignored){ }
        try { _trajectory_vertical_up = Numbers.getDouble(parameters.get(ParamsDefinition.TRAJECTORY_VERTICAL_UP).toString()); } catch(Exception ignored){ }
        try { _trajectory_vertical_down = Numbers.getDouble(parameters.get(ParamsDefinition.TRAJECTORY_VERTICAL_DOWN).toString()); } catch(Exception ignored){ }
        // An empty path is normalised to null, so code that tests the path for null treats a blank
        // entry the same as an absent one.
        try { _seedPointsPath = parameters.get(ParamsDefinition.SEED_POINTS_PATH).toString(); if(_seedPointsPath != null && _seedPointsPath.isEmpty()){ _seedPointsPath = null; }} catch(Exception ignored){ }
        // Same empty-to-null normalisation as the seed points path.
        try { _areasPath = parameters.get(ParamsDefinition.AREAS_PATH).toString(); if(_areasPath != null && _areasPath.isEmpty()){ _areasPath = null; }} catch(Exception ignored){ }
        try { _trajectorySection = Numbers.getDouble(parameters.get(ParamsDefinition.TRAJECTORY_SECTION).toString()); } catch(Exception ignored){ }

        try { _adaptiveReflectivity = Numbers.getBoolean(parameters.get(ParamsDefinition.ADAPTIVEREFLECTIVITY).toString(), _adaptiveReflectivity); } catch(Exception ignored){ }
        // Integer reads pass the current value to Numbers.getInteger, as the boolean reads do.
        try { _minReflectivity = Numbers.getInteger(parameters.get(ParamsDefinition.MINREFLECTIVITY).toString(), _minReflectivity); } catch(Exception ignored){ }
        try { _nullReflectivity = Numbers.getInteger(parameters.get(ParamsDefinition.NULLREFLECTIVITY).toString(), _nullReflectivity); } catch(Exception ignored){ }
        try { _nPtsDefineMaxReflectCell = Numbers.getInteger(parameters.get(ParamsDefinition.NPTSDEFHIGHREFLECT).toString(), _nPtsDefineMaxReflectCell); } catch(Exception ignored){ }
        try { _proxDist = Numbers.getDouble(parameters.get(ParamsDefinition.PROXDIST).toString()); } catch(Exception ignored){ }
        try { _dbscanMinPts = Numbers.getInteger(parameters.get(ParamsDefinition.DBSCANMINPTS).toString(), _dbscanMinPts); } catch(Exception ignored){ }
        try { _minPtsSign = Numbers.getInteger(parameters.get(ParamsDefinition.MINPTSSIGN).toString(), _minPtsSign); } catch(Exception ignored){ }
        try { _sliceZSize = Numbers.getDouble(parameters.get(ParamsDefinition.SLICEZSIZE).toString()); } catch(Exception ignored){ }
        try { _maxThickness = Numbers.getDouble(parameters.get(ParamsDefinition.MAXTHICKNESS).toString()); } catch(Exception ignored){ }
        try { _signMinHeight = Numbers.getDouble(parameters.get(ParamsDefinition.SIGNMINZRANGE).toString()); } catch(Exception ignored){ }
        try { _minSignWidth = Numbers.getDouble(parameters.get(ParamsDefinition.SIGNMINWIDTH).toString()); } catch(Exception ignored){ }
        try { _neighborhood = Numbers.getDouble(parameters.get(ParamsDefinition.NEIGHBORHOOD).toString()); } catch(Exception ignored){ }
        try { _planeAngleTolerance = Numbers.getDouble(parameters.get(ParamsDefinition.TOLERANCEANGLE).toString()); } catch(Exception ignored){ }

        try { _getShape = Numbers.getBoolean(parameters.get(ParamsDefinition.GET_SHAPE).toString(), _getShape); } catch(Exception ignored){ }
        try { _shapeCell = Numbers.getDouble(parameters.get(ParamsDefinition.SHAPE_CELL).toString()); } catch(Exception ignored){ }
        // The map supplies the minimum match as a percent; Percents.convertFromPercent turns it
        // into the fraction stored here, the form the 0.7 default uses. The getters apply
        // convertToPercent, so the value round-trips.
        try { _minMatchPercent = Percents.convertFromPercent(Numbers.getDouble(parameters.get(ParamsDefinition.MIN_MATCH).toString())); } catch(Exception ignored){ }

        // Both filter keys are literal strings and must match the keys used by the two getters
        // below.
        try { classificationInclude = ParametersUtils.getClassificationClasses(parameters.get("detector.classification_classes_include").toString()); } catch(Exception ignored){ }
        try { classificationExclude = ParametersUtils.getClassificationClasses(parameters.get("detector.classification_classes_exclude").toString()); } catch(Exception ignored){ }

        // A null value has already thrown at toString, so this only has to turn an empty selection
        // into null.
        try { _pointCloudSelection = parameters.get(ParamsDefinition.POINT_CLOUD_SELECTION).toString();
            if(_pointCloudSelection.isEmpty()){ _pointCloudSelection = null; }
        } catch(Exception ignored){ }
    }

    @Override
    public void reset() {
        // Restores every field to its default. Fields that setDetectionParameters may never touch,
        // such as the min offsets or the filters, return to null here.
        _testCoordinates = null;
        _testCoordinatesCRS = null;
        _projectPath = null;
        _pointcloudPath = null;
        _targetDirPath = null;
        _targetCRS = null;
        // Default output names carry no directory; they are replaced when the map supplies the
        // results keys.
        _resultOVFPath = "detectedFeatures.ovf";
        _candidates_ovfpath = "candidateFeatures.ovf";
        _extensionDirectory = null;
        _getSelection = false;
        _targetSelectionPathMF = null;
        _getPointCloud = false;
        _trajectoryPath = null;
        _trajectoryAreasPath = null;
        // Default trajectory window: 10 to the left, 10 to the right, 10 up and 0 down, with both
        // min offsets left unset.
        _trajectory_left_max = 10;
        _trajectory_left_min = null;
        _trajectory_right_max = 10;
        _trajectory_right_min = null;
        _trajectory_vertical_up = 10;
        _trajectory_vertical_down = 0;
        _seedPointsPath = null;
        _areasPath = null;
        _trajectorySection = 5;

        // Adaptive reflectivity is on by default, with 40000 as the minimum reflectivity and 10
        // points for the per-cell count.
        _adaptiveReflectivity = true;
        _minReflectivity = 40000;
        _nullReflectivity = 0;
        _nPtsDefineMaxReflectCell = 10;
        _proxDist = 0.2;
        // Clustering defaults: at least 3 points for DBSCAN and at least 30 points for a sign.
        _dbscanMinPts = 3;
        _minPtsSign = 30;
        _sliceZSize = 0.1;
        _maxThickness = 0.15;
        _signMinHeight = 0.3;
        _minSignWidth = 0.3;
        _neighborhood = 1.0;
        // The tolerance angle default is 20; the property lists below report it with the unit "m".
        _planeAngleTolerance = 20;

        _getShape = false;
        _shapeCell = 0.03;
        // Stored as a fraction; the getters report it as a percent through
        // Percents.convertToPercent.
        _minMatchPercent = 0.7;

        _printShape = false;

        classificationInclude = null;
        classificationExclude = null;

        _pointCloudSelection = null;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        // Builds the shorter list. It holds the same entries as the second half of
        // getDetectionPropertyList and leaves out test coordinates, paths, output file name and
        // trajectory offsets, so only the toggles and algorithm thresholds are reported.
        List<DetectionPropertyDefinition> list = new ArrayList<>();
        // Each seven-argument entry passes, in order, two grouping strings, the key, a type code,
        // the current value, a unit or null, and a final flag.
        list.add(new DetectionPropertyDefinition("automated", "output", ParamsDefinition.GET_SELECTION, "1", _getSelection, null, true));
        list.add(new DetectionPropertyDefinition("automated", "output", ParamsDefinition.GET_POINTCLOUD, "1", _getPointCloud, null, true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TRAJECTORY_SECTION, "7", _trajectorySection, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.ADAPTIVEREFLECTIVITY, "1", _adaptiveReflectivity, "#", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.MINREFLECTIVITY, "4", _minReflectivity, null, true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.NULLREFLECTIVITY, "4", _nullReflectivity, null, true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.NPTSDEFHIGHREFLECT, "4", _nPtsDefineMaxReflectCell, "#", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.PROXDIST, "7", _proxDist, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.DBSCANMINPTS, "4", _dbscanMinPts, "#", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.MINPTSSIGN, "4", _minPtsSign, "#", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.SLICEZSIZE, "7", _sliceZSize, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.MAXTHICKNESS, "7", _maxThickness, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.SIGNMINZRANGE, "7", _signMinHeight, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.SIGNMINWIDTH, "7", _minSignWidth, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.NEIGHBORHOOD, "7", _neighborhood, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TOLERANCEANGLE, "7", _planeAngleTolerance, "m", true));

        // The eleven-argument form adds a null third argument and two trailing arguments. The last
        // one lists SHAPE_CELL and MIN_MATCH, the two keys whose entries follow immediately, and
        // they pass true where this entry passes false.
        list.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.GET_SHAPE, "1", _getShape, null, true, false, null, new String[]{ParamsDefinition.SHAPE_CELL, ParamsDefinition.MIN_MATCH}));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.SHAPE_CELL, "7", _shapeCell, "m", true, true, null, null));
        // Converted back to a percent, so the reported value is on the same scale that
        // setDetectionParameters expects for MIN_MATCH.
        list.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.MIN_MATCH, "7", Percents.convertToPercent(_minMatchPercent), "%", true, true, null, null));

        // A title entry under its own key with a null value; it reads no field.
        list.add(new DetectionPropertyDefinition("automated", "algorithm", "detector.classification_classes_title", "9", null, null, true));
        // The include and exclude entries report an empty string instead of the parsed
        // classificationInclude and classificationExclude arrays.
        list.add(new DetectionPropertyDefinition("automated", "algorithm", null,"detector.classification_classes_include", "104", "",null, true, true, null, null));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", null, "detector.classification_classes_exclude", "104", "", null, true, true, null, null));
        // Copies the list into an array sized to its contents, so callers receive exactly one
        // element per added entry.
        return list.toArray(new DetectionPropertyDefinition[list.size()]);
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // Builds the full list. It starts with the run inputs and the trajectory window, whose
        // entries pass false as the final flag, and then repeats the entries of the shorter list,
        // which pass true.
        List<DetectionPropertyDefinition> list = new ArrayList<>();
        // Reports null instead of the _testCoordinates array, with its own type string rather than
        // a numeric code.
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TEST_COORDINATES, "Coord3dDouble", null, null, false));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TEST_COORDINATES_CRS, "9", _testCoordinatesCRS, null, false));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.PROJECT_LOCATION, "9", _projectPath, null, false));
        // TARGET_DIRPATH is reported with a null value even when _targetDirPath was set from the
        // map.
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TARGET_DIRPATH, "9", null, null, false));
        // Only the detected-features file name is reported; the candidates file name is read from
        // the map but has no entry here.
        list.add(new DetectionPropertyDefinition("automated", "output", ParamsDefinition.RESULTS_OVF_PATH, "9", _resultOVFPath, null, false));
        list.add(new DetectionPropertyDefinition("automated", "output", ParamsDefinition.GET_SELECTION, "1", _getSelection, null, true));
        list.add(new DetectionPropertyDefinition("automated", "output", ParamsDefinition.GET_POINTCLOUD, "1", _getPointCloud, null, true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TRAJECTORY_PATH, "9", _trajectoryPath, null, false));
        // The trajectory offsets use the same type code as the path strings and carry no unit,
        // unlike the later algorithm entries.
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TRAJECTORY_LEFT_MAX, "9", _trajectory_left_max, null, false));
        // May carry a null value while the min offset is unset since reset.
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TRAJECTORY_LEFT_MIN, "9", _trajectory_left_min, null, false));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TRAJECTORY_RIGHT_MAX, "9", _trajectory_right_max, null, false));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TRAJECTORY_RIGHT_MIN, "9", _trajectory_right_min, null, false));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TRAJECTORY_VERTICAL_UP, "9", _trajectory_vertical_up, null, false));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TRAJECTORY_VERTICAL_DOWN, "9", _trajectory_vertical_down, null, false));
        // From here on, the entries are the same as those in
        // getDetectionPropertyListMeasureFunction and report the same fields.
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TRAJECTORY_SECTION, "7", _trajectorySection, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.ADAPTIVEREFLECTIVITY, "1", _adaptiveReflectivity, "#", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.MINREFLECTIVITY, "4", _minReflectivity, null, true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.NULLREFLECTIVITY, "4", _nullReflectivity, null, true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.NPTSDEFHIGHREFLECT, "4", _nPtsDefineMaxReflectCell, "#", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.PROXDIST, "7", _proxDist, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.DBSCANMINPTS, "4", _dbscanMinPts, "#", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.MINPTSSIGN, "4", _minPtsSign, "#", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.SLICEZSIZE, "7", _sliceZSize, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.MAXTHICKNESS, "7", _maxThickness, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.SIGNMINZRANGE, "7", _signMinHeight, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.SIGNMINWIDTH, "7", _minSignWidth, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.NEIGHBORHOOD, "7", _neighborhood, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TOLERANCEANGLE, "7", _planeAngleTolerance, "m", true));

        // Same grouping as the shorter list: the shape toggle names SHAPE_CELL and MIN_MATCH,
        // whose entries follow it.
        list.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.GET_SHAPE, "1", _getShape, null, true, false, null, new String[]{ParamsDefinition.SHAPE_CELL, ParamsDefinition.MIN_MATCH}));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.SHAPE_CELL, "7", _shapeCell, "m", true, true, null, null));
        // Reported as a percent, mirroring the conversion applied when setDetectionParameters
        // reads MIN_MATCH.
        list.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.MIN_MATCH, "7", Percents.convertToPercent(_minMatchPercent), "%", true, true, null, null));

        list.add(new DetectionPropertyDefinition("automated", "algorithm", "detector.classification_classes_title", "9", null, null, true));
        // The keys here must stay identical to the literals read in setDetectionParameters, or
        // values entered for the filters are never parsed.
        list.add(new DetectionPropertyDefinition("automated", "algorithm", null,"detector.classification_classes_include", "104", "",null, true, true, null, null));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", null, "detector.classification_classes_exclude", "104", "", null, true, true, null, null));
        // Returns a new array on every call, built from the field values as they are at that
        // moment.
        return list.toArray(new DetectionPropertyDefinition[list.size()]);
    }
}
