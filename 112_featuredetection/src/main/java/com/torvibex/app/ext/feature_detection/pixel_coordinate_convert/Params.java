/*
 * Holds the settings of a feature-detection step that turns image annotations into point or box
 * results, in four modes named after pixel points or pixel bounds. The constructor fills every
 * field through reset. getDetectionPropertyList exposes the current values as property
 * definitions, setDetectionParameters copies values back from a string-keyed map, and
 * getWriteOptions exports the tuning values as a sorted map. All these methods share the protected
 * fields, so a list built after setDetectionParameters shows the updated values.
 */
package com.torvibex.app.ext.feature_detection.pixel_coordinate_convert;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.detector.model.ImageAnnotation;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class Params  implements Parameters {

    // Global Parameters
    protected String _targetDirPath;
    protected String _targetCRS;
    protected String _extensionDir;
    protected int _targetSpatialType;
    /**
     * Only set by casting the map entry in setDetectionParameters; reset leaves it null and
     * getWriteOptions does not export it.
     */
    protected ImageAnnotation[] _imageAnnotations;
    protected double _searchSliceThickness;
    protected double _clusterSize;
    protected int _clusterPtsMin;
    /**
     * Stored and exported under the SEARCH_RADIUS key, and listed only for the
     * point-from-pixel-point, point-from-pixel-bounds and box-from-pixel-bounds modes.
     */
    protected double _searchRadiusBoxFromCoordinate;
    protected double _searchDistMax;

    // Other Parameters
    protected double _groundMargin;
    protected double _voxelSize;
    protected int _voxelPtsMin;
    protected boolean _matchObjectToBoundsSize;
    protected boolean _getClusterSelection;
    protected boolean _getClusterPoints;
    /**
     * Classification class filters; null means no list was given, and getWriteOptions then writes
     * an empty string for that key.
     */
    protected Integer[] classificationInclude;
    protected Integer[] classificationExclude;

    public Params()
    {
        // Calling reset here gives every field its default before any map is applied, so
        // setDetectionParameters only needs to override the keys present in the map.
        reset();
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction()
    {
        return null;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList()
    {
        // These mode names are passed as string arrays to the definitions below that belong to
        // only some modes; definitions without an array are built with the shorter constructors.
        final String pointFromPixelPoint = "point_from_pixel_point";
        final String pointFromPixelBounds = "point_from_pixel_bounds";
        final String boxFromPixelPoint = "box_from_pixel_point";
        final String boxFromPixelBounds = "box_from_pixel_bounds";

        List<DetectionPropertyDefinition> propList = new ArrayList<>();

        // Target properties
        propList.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TARGET_DIR_PATH, "9", _targetDirPath, null, false));
        propList.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TARGET_CRS, "9", _targetCRS, null, false));
        propList.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TARGET_SPATIAL_TYPE, "4", _targetSpatialType, null, false));
        propList.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.IMAGE_ANNOTATIONS, "ImageAnnotation", _imageAnnotations, null, false));
        propList.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.SEARCH_SLICE_THICKNESS, "7", _searchSliceThickness, "m", true));
        propList.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.SEARCH_DIST_MAX, "7", _searchDistMax, "m", true));

        // Cluster size and minimum point count are not tied to the point-from-pixel-point mode,
        // which instead gets the ground margin and voxel settings below.
        propList.add(new DetectionPropertyDefinition("automated", "algorithm", new String[] {pointFromPixelBounds,boxFromPixelPoint,boxFromPixelBounds},ParamsDefinition.CLUSTER_SIZE, "7", _clusterSize, "m", true));
        propList.add(new DetectionPropertyDefinition("automated", "algorithm", new String[] {pointFromPixelBounds,boxFromPixelPoint,boxFromPixelBounds},ParamsDefinition.CLUSTER_PTS_MIN, "4", _clusterPtsMin, "#", true));

        propList.add(new DetectionPropertyDefinition("automated", "algorithm", new String[] {pointFromPixelPoint,pointFromPixelBounds,boxFromPixelBounds},ParamsDefinition.SEARCH_RADIUS, "7", _searchRadiusBoxFromCoordinate, "m", true));

        propList.add(new DetectionPropertyDefinition("automated", "algorithm", new String[] {pointFromPixelPoint},ParamsDefinition.GROUND_MARGIN, "7", _groundMargin, "m", true, false, null, null));
        propList.add(new DetectionPropertyDefinition("automated", "algorithm", new String[] {pointFromPixelPoint},ParamsDefinition.VOXEL_SIZE, "7", _voxelSize, "m", true, false, null, null));
        propList.add(new DetectionPropertyDefinition("automated", "algorithm", new String[] {pointFromPixelPoint},ParamsDefinition.VOXEL_PTS_MIN, "4", _voxelPtsMin, "#", true, false, null, null));
        propList.add(new DetectionPropertyDefinition("automated", "algorithm", new String[] {pointFromPixelPoint,boxFromPixelPoint},ParamsDefinition.MATCH_OBJECT_TO_BOUNDS_SIZE, "1", _matchObjectToBoundsSize, null, true, false, null, null));

        // The selection flag is always listed, with the debug check passed as its last argument,
        // while the cluster-points flag is added only when Utils.systemDebug() returns true, so
        // the returned array's length depends on that check.
        propList.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.GET_CLUSTER_SELECTION, "1", _getClusterSelection, null, Utils.systemDebug()));
        if(Utils.systemDebug()) {propList.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.GET_CLUSTER_POINTS, "1", _getClusterPoints, null, Utils.systemDebug()));}

        // Advanced properties

        propList.add(new DetectionPropertyDefinition("automated", "algorithm", "detector.classification_classes_title", "9", null, null, true));
        // The include and exclude entries start from an empty string and are read back in
        // setDetectionParameters under the same literal keys.
        propList.add(new DetectionPropertyDefinition("automated", "algorithm", null, "detector.classification_classes_include", "104", "", null, true, true, null, null));
        propList.add(new DetectionPropertyDefinition("automated", "algorithm", null, "detector.classification_classes_exclude", "104", "", null, true, true, null, null));

        // Passing an array sized to the list lets toArray fill it in place instead of allocating
        // another.
        DetectionPropertyDefinition[] res = new DetectionPropertyDefinition[propList.size()];
        return propList.toArray(res);
    }

    @Override
    public void setDetectionParameters(Map<String, Object> prop)
    {
        // Each key is read in its own try so one missing or malformed entry does not stop the
        // rest; a missing key makes get return null and toString throw, the exception is
        // swallowed, and the field keeps its previous value.
        try{ String val = prop.get(ParamsDefinition.TARGET_DIR_PATH).toString(); _targetDirPath=val;} catch(Exception ignored){}
        try{ String val = prop.get(ParamsDefinition.TARGET_CRS).toString(); _targetCRS=val;} catch(Exception ignored){}
        try{ String val = prop.get(ParamsDefinition.EXTENSION_DIR).toString(); _extensionDir=val;} catch(Exception ignored){}
        // Integer and boolean parses hand the field's current value to the helper as its default
        // argument.
        try{ String val = prop.get(ParamsDefinition.TARGET_SPATIAL_TYPE).toString(); _targetSpatialType= Numbers.getInteger(val, _targetSpatialType);} catch(Exception ignored){}
        // The annotations entry is cast directly rather than parsed; a value of another type
        // throws ClassCastException, which is caught, leaving the old array.
        try{ ImageAnnotation[] val = (ImageAnnotation[]) prop.get(ParamsDefinition.IMAGE_ANNOTATIONS);  _imageAnnotations=val; } catch(Exception ignored){}
        // Doubles are parsed without a default argument, so the field keeps its earlier value only
        // when an exception is thrown.
        try{ String val = prop.get(ParamsDefinition.SEARCH_SLICE_THICKNESS).toString(); _searchSliceThickness=Numbers.getDouble(val);} catch(Exception ignored){}
        try{ String val = prop.get(ParamsDefinition.CLUSTER_SIZE).toString(); _clusterSize=Numbers.getDouble(val);} catch(Exception ignored){}
        try{ String val = prop.get(ParamsDefinition.CLUSTER_PTS_MIN).toString(); _clusterPtsMin= Numbers.getInteger(val, _clusterPtsMin);} catch(Exception ignored){}
        try{ String val = prop.get(ParamsDefinition.SEARCH_RADIUS).toString(); _searchRadiusBoxFromCoordinate=Numbers.getDouble(val);} catch(Exception ignored){}
        try{ String val = prop.get(ParamsDefinition.SEARCH_DIST_MAX).toString(); _searchDistMax=Numbers.getDouble(val);} catch(Exception ignored){}
        try{ String val = prop.get(ParamsDefinition.GROUND_MARGIN).toString(); _groundMargin=Numbers.getDouble(val);} catch(Exception ignored){}
        try{ String val = prop.get(ParamsDefinition.VOXEL_SIZE).toString(); _voxelSize=Numbers.getDouble(val);} catch(Exception ignored){}
        try{ String val = prop.get(ParamsDefinition.VOXEL_PTS_MIN).toString(); _voxelPtsMin= Numbers.getInteger(val, _voxelPtsMin);} catch(Exception ignored){}
        try{ String val = prop.get(ParamsDefinition.MATCH_OBJECT_TO_BOUNDS_SIZE).toString(); _matchObjectToBoundsSize=Numbers.getBoolean(val, _matchObjectToBoundsSize);} catch(Exception ignored){}
        try{ String val = prop.get(ParamsDefinition.GET_CLUSTER_SELECTION).toString(); _getClusterSelection=Numbers.getBoolean(val, _getClusterSelection);} catch(Exception ignored){}
        try{ String val = prop.get(ParamsDefinition.GET_CLUSTER_POINTS).toString(); _getClusterPoints=Numbers.getBoolean(val, _getClusterPoints);} catch(Exception ignored){}
        // The class strings are converted by ParametersUtils.getClassificationClasses;
        // getWriteOptions turns the arrays back into comma-joined text.
        try{ String val = prop.get("detector.classification_classes_include").toString(); classificationInclude = ParametersUtils.getClassificationClasses(val);} catch(Exception ignored){}
        try{ String val = prop.get("detector.classification_classes_exclude").toString(); classificationExclude = ParametersUtils.getClassificationClasses(val);} catch(Exception ignored){}
    }

    @Override
    public void reset()
    {
        _targetDirPath = null;
        _targetCRS = null;
        _extensionDir = null;
        _targetSpatialType = 6;
        _imageAnnotations = null;
        _searchSliceThickness = 1.0;
        _clusterSize = 0.1;
        _clusterPtsMin = 10;
        _searchRadiusBoxFromCoordinate = 0.5;
        // Distances in these defaults are in metres, matching the "m" units given to their
        // property definitions.
        _searchDistMax = 50.0;

        // Other properties
        _groundMargin = 0.2;
        _voxelSize = 0.1;
        _voxelPtsMin = 5;
        _matchObjectToBoundsSize = true;

        // debug properties
        _getClusterSelection = false;
        _getClusterPoints = false;

        // Advanced properties
        classificationInclude = null;
        classificationExclude = null;
    }

    /**
     * Get a generic map of write parameters
     *
     * @return config options (Map)
     */
    protected TreeMap<String, Object> getWriteOptions()
    {
        // A TreeMap keeps its keys sorted, so the exported options come out in key order
        // regardless of the insertion order here.
        TreeMap<String, Object> options = new TreeMap<>();
        // Target directory path, CRS, extension directory and image annotations are not written;
        // only the spatial type and the numeric and flag settings are.
        options.put(ParamsDefinition.TARGET_SPATIAL_TYPE, _targetSpatialType);

        // Filter parameters
        options.put(ParamsDefinition.SEARCH_SLICE_THICKNESS, _searchSliceThickness);
        options.put(ParamsDefinition.CLUSTER_SIZE, _clusterSize);
        options.put(ParamsDefinition.CLUSTER_PTS_MIN, _clusterPtsMin);

        options.put(ParamsDefinition.SEARCH_RADIUS, _searchRadiusBoxFromCoordinate);

        options.put(ParamsDefinition.SEARCH_DIST_MAX, _searchDistMax);

        // other properties
        options.put(ParamsDefinition.GROUND_MARGIN, _groundMargin);
        options.put(ParamsDefinition.VOXEL_SIZE, _voxelSize);
        options.put(ParamsDefinition.VOXEL_PTS_MIN, _voxelPtsMin);
        options.put(ParamsDefinition.MATCH_OBJECT_TO_BOUNDS_SIZE, _matchObjectToBoundsSize);

        // debug properties
        options.put(ParamsDefinition.GET_CLUSTER_SELECTION, _getClusterSelection);
        options.put(ParamsDefinition.GET_CLUSTER_POINTS, _getClusterPoints);

        // advanced properties
        if (classificationInclude == null) {
            options.put("detector.classification_classes_include", "");
        }else {
            options.put("detector.classification_classes_include", joinClasses(classificationInclude));
        }

        if (classificationExclude == null) {
            options.put("detector.classification_classes_exclude", "");
        }else {
            options.put("detector.classification_classes_exclude", joinClasses(classificationExclude));
        }

        return options;
    }

    private static String joinClasses(Integer[] classes)
    {
        // Each Integer is turned into text with String.valueOf and the pieces are joined with
        // commas; an empty array yields an empty string.
        return Arrays.stream(classes).map(String::valueOf).collect(Collectors.joining(","));
    }
}
