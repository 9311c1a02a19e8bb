package com.torvibex.app.ext.feature_detection.cables;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.app.ext.feature_detection.math_tools.Percents;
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
 * The parameters of the cable detection.
 */
public class Params implements Parameters {

    /** The largest distance of a cable point from the cable line (m). */
    protected double _maxDistancePoints;
    /** The largest share of other points near a stretch (fraction). */
    protected double _maxPercentNoise;
    /** The stretch length (m). */
    protected double _segmentLength;
    /** The distance that joins two points of a cluster (m). */
    protected double _clusterDist;
    /** The fewest points of a cluster. */
    protected int _clusterPtsMin;
    /** The longest cable followed in each direction (m). */
    protected double _maxLength;
    /** Whether parallel cables are detected too. */
    protected boolean _detectParallel;
    /** Whether a selection file of the cable points is written. */
    protected boolean _getSelection;
    /** Whether a point cloud of the cable points is written. */
    protected boolean _getPointCloud;
    /** The selection file to write, null for none. */
    protected String _targetSelection;
    /** The classification classes included, null for all. */
    protected Integer[] classificationInclude;
    /** The classification classes excluded, null for none. */
    protected Integer[] classificationExclude;
    /** The selection of the point cloud, null for the whole point cloud. */
    protected String _pointCloudSelection;

    /**
     * Creates the parameters with their default values.
     */
    public Params() {
        reset();
    }

    @Override
    public void reset() {
        _maxDistancePoints = 0.2;
        _maxPercentNoise = 0.5;
        _segmentLength = 2.0;
        _clusterDist = 0.3;
        _clusterPtsMin = 3;
        _maxLength = 200.0;
        /* Off until the parameters ask for it; looking the request parameters up here would create detectors, each creating these Params again. */
        _detectParallel = false;
        _getSelection = false;
        _getPointCloud = false;
        _targetSelection = null;
        classificationInclude = null;
        classificationExclude = null;
        _pointCloudSelection = null;
    }

    @Override
    public void setDetectionParameters(Map<String, Object> p) {
        if (p == null) return;
        /* Each key on its own: a missing or unreadable value keeps the current one. */
        try { _maxDistancePoints = Numbers.getDouble(p.get(ParamsDefinition.MAXDISTPTSCABLE).toString()); } catch (Exception e) {}
        try { _maxPercentNoise = Percents.convertFromPercent(Numbers.getDouble(p.get(ParamsDefinition.MAXPERCENTNOISE).toString())); } catch (Exception e) {}
        try { _segmentLength = Numbers.getDouble(p.get(ParamsDefinition.SEGMENT_LENGTH).toString()); } catch (Exception e) {}
        try { _clusterDist = Numbers.getDouble(p.get(ParamsDefinition.CLUSTER_DIST).toString()); } catch (Exception e) {}
        try { _clusterPtsMin = Numbers.getInteger(p.get(ParamsDefinition.CLUSTER_PTS_MIN).toString(), _clusterPtsMin); } catch (Exception e) {}
        try { _maxLength = Numbers.getDouble(p.get(ParamsDefinition.MAX_LENGTH).toString()); } catch (Exception e) {}
        try { _detectParallel = Numbers.getBoolean(p.get(ParamsDefinition.DETECT_PARALLEL).toString(), _detectParallel); } catch (Exception e) {}
        try { _getSelection = Numbers.getBoolean(p.get(ParamsDefinition.GET_SELECTION).toString(), _getSelection); } catch (Exception e) {}
        try { _getPointCloud = Numbers.getBoolean(p.get(ParamsDefinition.GET_POINT_CLOUD).toString(), _getPointCloud); } catch (Exception e) {}
        try {
            _targetSelection = p.get(ParamsDefinition.TARGET_SELECTION).toString();
            if (_targetSelection.isEmpty()) _targetSelection = null;
        } catch (Exception e) {}
        try { classificationInclude = ParametersUtils.getClassificationClasses(p.get(ParamsDefinition.CLASSIFICATION_INCLUDE).toString()); } catch (Exception e) {}
        try { classificationExclude = ParametersUtils.getClassificationClasses(p.get(ParamsDefinition.CLASSIFICATION_EXCLUDE).toString()); } catch (Exception e) {}
        try {
            _pointCloudSelection = p.get(ParamsDefinition.POINT_CLOUD_SELECTION).toString();
            if (_pointCloudSelection.isEmpty()) _pointCloudSelection = null;
        } catch (Exception e) {}
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        List<DetectionPropertyDefinition> p = new ArrayList<>();
        final String length = "7";
        final String algorithm = DetectionParameters.TYPE_ALGORITHM;
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.MAXDISTPTSCABLE, length, _maxDistancePoints, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.MAXPERCENTNOISE, length, Percents.convertToPercent(_maxPercentNoise), "%", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.SEGMENT_LENGTH, length, _segmentLength, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.CLUSTER_DIST, length, _clusterDist, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, ParamsDefinition.CLUSTER_PTS_MIN, "4", _clusterPtsMin, "#", true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, null, ParamsDefinition.DETECT_PARALLEL, "1", _detectParallel, null, true, false, null, null));
        p.add(new DetectionPropertyDefinition("semi_automated", DetectionParameters.TYPE_OUTPUT, null, ParamsDefinition.GET_SELECTION, "1", _getSelection, null, true, false, null, null));
        p.add(new DetectionPropertyDefinition("semi_automated", DetectionParameters.TYPE_OUTPUT, null, ParamsDefinition.GET_POINT_CLOUD, "1", _getPointCloud, null, true, false, null, null));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, "detector.classification_classes_title", "9", null, null, true));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, null, ParamsDefinition.CLASSIFICATION_INCLUDE, "104", "", null, true, true, null, null));
        p.add(new DetectionPropertyDefinition("semi_automated", algorithm, null, ParamsDefinition.CLASSIFICATION_EXCLUDE, "104", "", null, true, true, null, null));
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

    /**
     * The detection parameters given on a command line, one argument a key.
     * @param arguments the command line
     * @return the parameters found, by key
     */
    protected static TreeMap<String, Object> getParameters(Arguments arguments) {
        TreeMap<String, Object> map = new TreeMap<>();
        for (String key : ParamsDefinition.getKeys()) {
            String value = arguments.getValue(key);
            if (value != null) map.put(key, value);
        }
        return map;
    }
}
