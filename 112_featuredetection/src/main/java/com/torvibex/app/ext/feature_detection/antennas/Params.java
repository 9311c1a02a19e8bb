package com.torvibex.app.ext.feature_detection.antennas;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.app.ext.feature_detection.math_tools.Percents;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The parameters of the antenna detection.
 */
public class Params implements Parameters {

    /** Key: the half size in plan of the box searched around the picked position (m). */
    protected static String SEARCH_XY_RADIUS = "antennadetector.search_xy_radius";
    /** Key: the half height of the box searched around the picked position (m). */
    protected static String SEARCH_Z_RADIUS = "antennadetector.search_z_radius";
    /** Key: the thickness of the slices the antenna is cut in (m). */
    protected static String Z_SLICE_SIZE = "antennadetector.z_slice_size";
    /** Key: the distance of a point from a profile that still matches it (m). */
    protected static String PROX_DISTANCE = "antennadetector.proximity_distance";
    /** Key: the sampling step along the bounds when a profile is outlined (m). */
    protected static String PATH_CREATION_STEP = "antennadetector.path_creation_step";
    /** Key: the smallest match of the profile to a slice of the antenna (%). */
    protected static String PATH_MATCH_MIN = "antennadetector.path_match_min";
    /** Key: the step of the shifts of a profile onto a slice (m). */
    protected static String PATH_REPOS_STEP = "antennadetector.path_reposition_step";
    /** Key: the largest shift of a profile onto a slice (m). */
    protected static String PATH_REPOS_STEP_MAX = "antennadetector.path_reposition_step_max";
    /** Key: whether a selection file of the antenna points is written. */
    protected static String GET_SELECTION = "antennadetector.get_selection";
    /** Key: whether a point cloud of the antenna points is written. */
    protected static String GET_POINT_CLOUD = "antennadetector.get_point_cloud";
    /** Key: the selection file (.ops) to write. */
    protected static String TARGET_SELECTION_PATH = DetectionParameters.SELECTION_OPS_PATH;
    /** Key: the classification classes included. */
    protected static String CLASSIFICATION_INCLUDE = "detector.classification_classes_include";
    /** Key: the classification classes excluded. */
    protected static String CLASSIFICATION_EXCLUDE = "detector.classification_classes_exclude";
    /** Key: the selection that defines the point cloud to analyse. */
    protected static String POINT_CLOUD_SELECTION = DetectionParameters.POINT_CLOUD_SELECTION;

    protected double _search_xy_radius;
    protected double _search_z_radius;
    protected double _z_slice_size;
    protected double _prox_distance;
    protected double _path_creation_step;
    /** The smallest match as a fraction. */
    protected double _path_match_min;
    protected double _path_repos_step;
    protected double _path_repos_step_max;
    protected boolean _getSelection;
    protected boolean _getPointCloud;
    protected String _targetSelectionPath;
    protected Integer[] _classificationInclude;
    protected Integer[] _classificationExclude;
    protected String _pointCloudSelection;

    /**
     * Creates the parameters with their default values.
     */
    public Params() {
        reset();
    }

    @Override
    public void reset() {
        _search_xy_radius = 1.5;
        _search_z_radius = 2.0;
        _z_slice_size = 0.2;
        _prox_distance = 0.05;
        _path_creation_step = 0.05;
        _path_match_min = 0.5;
        _path_repos_step = 0.05;
        _path_repos_step_max = 0.2;
        _getSelection = false;
        _getPointCloud = false;
        _targetSelectionPath = null;
        _classificationInclude = null;
        _classificationExclude = null;
        _pointCloudSelection = null;
    }

    @Override
    public void setDetectionParameters(Map<String, Object> p) {
        if (p == null) return;
        /* Each key on its own: a missing or unreadable value keeps the current one. */
        try { _search_xy_radius = Numbers.getDouble(p.get(SEARCH_XY_RADIUS).toString()); } catch (Exception e) {}
        try { _search_z_radius = Numbers.getDouble(p.get(SEARCH_Z_RADIUS).toString()); } catch (Exception e) {}
        try { _z_slice_size = Numbers.getDouble(p.get(Z_SLICE_SIZE).toString()); } catch (Exception e) {}
        try { _prox_distance = Numbers.getDouble(p.get(PROX_DISTANCE).toString()); } catch (Exception e) {}
        try { _path_creation_step = Numbers.getDouble(p.get(PATH_CREATION_STEP).toString()); } catch (Exception e) {}
        try { _path_match_min = Percents.convertFromPercent(Numbers.getDouble(p.get(PATH_MATCH_MIN).toString())); } catch (Exception e) {}
        try { _path_repos_step = Numbers.getDouble(p.get(PATH_REPOS_STEP).toString()); } catch (Exception e) {}
        try { _path_repos_step_max = Numbers.getDouble(p.get(PATH_REPOS_STEP_MAX).toString()); } catch (Exception e) {}
        try { _getSelection = Numbers.getBoolean(p.get(GET_SELECTION).toString(), _getSelection); } catch (Exception e) {}
        try { _getPointCloud = Numbers.getBoolean(p.get(GET_POINT_CLOUD).toString(), _getPointCloud); } catch (Exception e) {}
        try { _targetSelectionPath = p.get(TARGET_SELECTION_PATH).toString(); } catch (Exception e) {}
        try { _classificationInclude = ParametersUtils.getClassificationClasses(p.get(CLASSIFICATION_INCLUDE).toString()); } catch (Exception e) {}
        try { _classificationExclude = ParametersUtils.getClassificationClasses(p.get(CLASSIFICATION_EXCLUDE).toString()); } catch (Exception e) {}
        try {
            _pointCloudSelection = p.get(POINT_CLOUD_SELECTION).toString();
            if (_pointCloudSelection.isEmpty()) _pointCloudSelection = null;
        } catch (Exception e) {}
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        List<DetectionPropertyDefinition> p = new ArrayList<>();
        final String length = "7";
        final String algorithm = DetectionParameters.TYPE_ALGORITHM;
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, SEARCH_XY_RADIUS, length, _search_xy_radius, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, SEARCH_Z_RADIUS, length, _search_z_radius, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, Z_SLICE_SIZE, length, _z_slice_size, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, PROX_DISTANCE, length, _prox_distance, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, PATH_MATCH_MIN, length, Percents.convertToPercent(_path_match_min), "%", true));
        p.add(new DetectionPropertyDefinition("semi_automated", DetectionParameters.TYPE_OUTPUT, null, GET_SELECTION, "1", _getSelection, null, true, false, null, null));
        p.add(new DetectionPropertyDefinition("semi_automated", DetectionParameters.TYPE_OUTPUT, null, GET_POINT_CLOUD, "1", _getPointCloud, null, true, false, null, null));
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
