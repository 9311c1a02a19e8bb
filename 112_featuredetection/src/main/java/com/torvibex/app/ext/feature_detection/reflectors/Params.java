package com.torvibex.app.ext.feature_detection.reflectors;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The parameters of the reflector detection: reflectors are bright points at a given offset left
 * or right of the lines given (road edge lines).
 */
public class Params implements Parameters {

    /** Key: the line data set the reflectors are searched along. */
    public static final String LINES_PATH = DetectionParameters.LINES_PATH;
    /** Key: the directory the results are written to. */
    public static final String TARGET_DIR_PATH = DetectionParameters.RESULTS_TARGET_DIRPATH;
    /** Key: the smallest offset of a reflector on the left of the line (m). */
    public static final String LEFT_MIN = "reflectordetector.left_min";
    /** Key: the largest offset of a reflector on the left of the line (m). */
    public static final String LEFT_MAX = "reflectordetector.left_max";
    /** Key: the smallest offset of a reflector on the right of the line (m). */
    public static final String RIGHT_MIN = "reflectordetector.right_min";
    /** Key: the largest offset of a reflector on the right of the line (m). */
    public static final String RIGHT_MAX = "reflectordetector.right_max";
    /** Key: the percentile of the intensities along a line above which a point is bright (%). */
    public static final String INTENSITY_PERCENTILE = "reflectordetector.intensity_percentile";
    /** Key: the fewest bright points of a reflector. */
    public static final String MIN_POINTS = "reflectordetector.min_points";
    /** Key: the distance that joins two bright points of one reflector (m). */
    public static final String CLUSTER_DISTANCE = "reflectordetector.cluster_distance";
    /** Key: a coordinate to report on (a Coord3dDouble). */
    public static final String TEST_COORDINATE = "reflectordetector.test_coordinate";
    /** Key: the CRS of the test coordinate. */
    public static final String TEST_COORDINATE_CRS = "reflectordetector.test_coordinate_crs";
    /** Key: the classification classes included. */
    public static final String CLASSIFICATION_INCLUDE = "detector.classification_classes_include";
    /** Key: the classification classes excluded. */
    public static final String CLASSIFICATION_EXCLUDE = "detector.classification_classes_exclude";

    protected String _linesPath;
    protected String _targetDirPath;
    protected double _leftMin;
    protected double _leftMax;
    protected double _rightMin;
    protected double _rightMax;
    /** The intensity percentile as a fraction. */
    protected double _intensityPercentile;
    protected int _minPoints;
    protected double _clusterDistance;
    protected Coord3dDouble _testCoordinate;
    protected String _testCoordinateCRS;
    protected Integer[] classificationInclude;
    protected Integer[] classificationExclude;

    /**
     * Creates the parameters with their default values.
     */
    public Params() {
        reset();
    }

    @Override
    public void reset() {
        _linesPath = null;
        _targetDirPath = null;
        _leftMin = 0.13;
        _leftMax = 0.40;
        _rightMin = 0.13;
        _rightMax = 0.40;
        _intensityPercentile = 0.95;
        _minPoints = 3;
        _clusterDistance = 0.15;
        _testCoordinate = null;
        _testCoordinateCRS = null;
        classificationInclude = null;
        classificationExclude = null;
    }

    @Override
    public void setDetectionParameters(Map<String, Object> p) {
        if (p == null) return;
        /* Each key on its own: a missing or unreadable value keeps the current one. */
        try { _linesPath = p.get(LINES_PATH).toString(); } catch (Exception e) {}
        try { _targetDirPath = p.get(TARGET_DIR_PATH).toString(); } catch (Exception e) {}
        try { _leftMin = Numbers.getDouble(p.get(LEFT_MIN).toString()); } catch (Exception e) {}
        try { _leftMax = Numbers.getDouble(p.get(LEFT_MAX).toString()); } catch (Exception e) {}
        try { _rightMin = Numbers.getDouble(p.get(RIGHT_MIN).toString()); } catch (Exception e) {}
        try { _rightMax = Numbers.getDouble(p.get(RIGHT_MAX).toString()); } catch (Exception e) {}
        try { _intensityPercentile = Numbers.getDouble(p.get(INTENSITY_PERCENTILE).toString()) / 100.0; } catch (Exception e) {}
        try { _minPoints = Numbers.getInteger(p.get(MIN_POINTS).toString(), _minPoints); } catch (Exception e) {}
        try { _clusterDistance = Numbers.getDouble(p.get(CLUSTER_DISTANCE).toString()); } catch (Exception e) {}
        try { _testCoordinate = (Coord3dDouble) p.get(TEST_COORDINATE); } catch (Exception e) {}
        try { _testCoordinateCRS = p.get(TEST_COORDINATE_CRS).toString(); } catch (Exception e) {}
        try { classificationInclude = ParametersUtils.getClassificationClasses(p.get(CLASSIFICATION_INCLUDE).toString()); } catch (Exception e) {}
        try { classificationExclude = ParametersUtils.getClassificationClasses(p.get(CLASSIFICATION_EXCLUDE).toString()); } catch (Exception e) {}
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        List<DetectionPropertyDefinition> p = new ArrayList<>();
        final String length = "7";
        final String algorithm = DetectionParameters.TYPE_ALGORITHM;
        p.add(new DetectionPropertyDefinition("automated", algorithm, LEFT_MIN, length, _leftMin, "m", true));
        p.add(new DetectionPropertyDefinition("automated", algorithm, LEFT_MAX, length, _leftMax, "m", true));
        p.add(new DetectionPropertyDefinition("automated", algorithm, RIGHT_MIN, length, _rightMin, "m", true));
        p.add(new DetectionPropertyDefinition("automated", algorithm, RIGHT_MAX, length, _rightMax, "m", true));
        p.add(new DetectionPropertyDefinition("automated", algorithm, INTENSITY_PERCENTILE, length, _intensityPercentile * 100, "%", true));
        p.add(new DetectionPropertyDefinition("automated", algorithm, MIN_POINTS, "4", _minPoints, "#", true));
        p.add(new DetectionPropertyDefinition("automated", algorithm, CLUSTER_DISTANCE, length, _clusterDistance, "m", true));
        return p.toArray(new DetectionPropertyDefinition[p.size()]);
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        return getDetectionPropertyList();
    }
}
