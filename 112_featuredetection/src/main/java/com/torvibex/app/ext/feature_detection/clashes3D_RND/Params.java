/*
 * Keeps the clash detector's settings as fields and moves them between a string-keyed property map
 * and arrays of DetectionPropertyDefinition. The constructor runs reset() to load defaults.
 * setDetectionParameters then overwrites each field whose key is present and readable, and leaves
 * the others at their current values. The two list methods read the fields when they are called
 * and wrap each one in a definition under the same key it is read from. getDetectionPropertyList
 * returns 23 entries, and getDetectionPropertyListMeasureFunction returns the same entries minus
 * the three path entries, 20 in all.
 */
package com.torvibex.app.ext.feature_detection.clashes3D_RND;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")

public class Params implements Parameters {
    // Measures
    protected boolean flagAllHits;
    /**
     * Each include flag is paired with a margin field. In both list methods, the include
     * definition carries its margin's key in a one-element array as the last argument.
     */
    protected boolean includeNearHits;
    protected double marginNearHits;

    protected boolean includeWatchList;
    protected double marginWatchList;

    /**
     * Set to false by reset and changed only by setDetectionParameters.
     */
    protected boolean cutBottom;

    // Algorithm
    protected boolean _clusterHits;
    /**
     * Defaults after reset are a distance of 1 and a minimum of 10 points.
     */
    protected double _clusterDistance;
    protected int _clusterPtsMin;

    /**
     * Defaults after reset are interpolation off with a step of 0.2.
     */
    protected boolean _interpolateRoll;
    protected double _interpolationStep;


    // Output
    protected boolean _selectionPerType;
    protected boolean _selectionPerCluster;

    protected boolean _get2DOutline;
    protected boolean _get3DOutline;
    protected double _outlineStep;
    protected boolean _outlinefitRectangle;
    protected boolean _getOutlinePerCluster;

    protected boolean _applyClassification;


    // File-oriented nature of clashDetection
    protected String _shape2D;
    protected String _path;
    protected String _targetDirPath;

    // INPUTCLOUD
    protected Integer[] classificationInclude, classificationExclude;
    /**
     * The raw text is kept next to the parsed arrays so the list methods can show what was
     * entered.
     */
    private String classificationIncludeText, classificationExcludeText;

    /**
     * Runs reset() so every field starts with its default before any map is applied.
     */
    public Params() {
        reset();
    }

    /**
     * Each field is read in its own try block, so one bad entry cannot stop the others. A missing
     * key makes properties.get return null on standard maps, and the toString call then throws;
     * the catch swallows this and the field keeps its value. For example, a map holding only the
     * cluster distance key changes _clusterDistance and leaves the other settings as they were. A
     * null map makes every line throw, so nothing changes.
     */
    @Override
    public void setDetectionParameters(Map<String,Object> properties) {
        // Boolean fields pass their current value as the fallback to Numbers.getBoolean.
        try { flagAllHits = Numbers.getBoolean( properties.get(ParamsDefinition.FLAG_ALL_HITS).toString(), flagAllHits); } catch (Exception ignored){}
        try { includeNearHits = Numbers.getBoolean(properties.get(ParamsDefinition.NEAR_HITS_INCLUDE).toString(), includeNearHits); } catch (Exception ignored){}
        // Double fields call Numbers.getDouble with no fallback. The field keeps its old value
        // only when the lookup, toString or parse throws.
        try { marginNearHits = Numbers.getDouble(properties.get(ParamsDefinition.NEAR_HITS_MARGIN).toString()); } catch (Exception ignored){}
        try { includeWatchList = Numbers.getBoolean(properties.get(ParamsDefinition.WATCH_LIST_INCLUDE).toString(), includeWatchList); } catch (Exception ignored){}
        try { marginWatchList = Numbers.getDouble(properties.get(ParamsDefinition.WATCH_LIST_MARGIN).toString()); } catch (Exception ignored){}
        try { cutBottom = Numbers.getBoolean(properties.get(ParamsDefinition.CUT_BOTTOM).toString(), cutBottom); } catch (Exception ignored){}

        try { _clusterHits = Numbers.getBoolean(properties.get(ParamsDefinition.CLUSTER_HITS).toString(), _clusterHits); } catch (Exception ignored){}
        try { _clusterDistance = Numbers.getDouble(properties.get(ParamsDefinition.CLUSTER_DISTANCE).toString()); } catch (Exception ignored){}
        // The integer uses the current value as the fallback, like the boolean fields.
        try { _clusterPtsMin = Numbers.getInteger(properties.get(ParamsDefinition.CLUSTER_PTS_MIN).toString(), _clusterPtsMin); } catch (Exception ignored){}

        try { _interpolateRoll = Numbers.getBoolean(properties.get(ParamsDefinition.INTERPOLATE_ROLL).toString(), _interpolateRoll); } catch (Exception ignored){}
        try { _interpolationStep = Numbers.getDouble(properties.get(ParamsDefinition.INTERPOLATION_STEP).toString()); } catch (Exception ignored){}

        try { _selectionPerType = Numbers.getBoolean(properties.get(ParamsDefinition.SELECTION_PER_TYPE).toString(), _selectionPerType); } catch (Exception ignored){}
        try { _selectionPerCluster = Numbers.getBoolean(properties.get(ParamsDefinition.SELECTION_PER_CLUSTER).toString(), _selectionPerCluster); } catch (Exception ignored){}

        try { _outlineStep = Numbers.getDouble(properties.get(ParamsDefinition.OUTLINE_STEP).toString()); } catch (Exception ignored){}
        try { _outlinefitRectangle = Numbers.getBoolean(properties.get(ParamsDefinition.OUTLINE_FIT_RECTANGLE).toString(), _outlinefitRectangle); } catch (Exception ignored){}
        try { _getOutlinePerCluster = Numbers.getBoolean(properties.get(ParamsDefinition.GET_OUTLINE_PER_CLUSTER).toString(), _getOutlinePerCluster); } catch (Exception ignored){}

        try { _applyClassification = Numbers.getBoolean(properties.get(ParamsDefinition.APPLY_POINTCLOUD_CLASSIFICATION).toString(), _applyClassification); } catch (Exception ignored){}


        // Paths are stored as plain strings with no parsing or checks.
        try { _shape2D = properties.get( ParamsDefinition.SHAPE_FILEPATH ).toString(); } catch(Exception ignored){}
        try { _path = properties.get( ParamsDefinition.TRACK_FILEPATH ).toString(); } catch(Exception ignored){}
        try { _targetDirPath = properties.get( ParamsDefinition.TARGET_DIRPATH ).toString(); } catch(Exception ignored){}

        // The classification keys are string literals and are not held in ParamsDefinition. The
        // text is parsed before anything is assigned, so if getClassificationClasses throws,
        // neither the array nor its text changes. This keeps the text and the array in step.
        try { String text = properties.get("detector.classification_classes_include").toString(); classificationInclude = ParametersUtils.getClassificationClasses(text); classificationIncludeText = text; } catch(Exception ignored){}
        try { String text = properties.get("detector.classification_classes_exclude").toString(); classificationExclude = ParametersUtils.getClassificationClasses(text); classificationExcludeText = text; } catch(Exception ignored){}
    }

    /**
     * Called by the constructor. It can be called again to drop every value that
     * setDetectionParameters applied.
     */
    @Override
    public void reset() {
        flagAllHits = true;
        includeNearHits = false;
        marginNearHits = .5;
        includeWatchList = false;
        marginWatchList = 1;
        // Boolean.FALSE is unboxed, so the field gets plain false.
        cutBottom = Boolean.FALSE;

        _clusterHits = true;
        _clusterDistance = 1;
        _clusterPtsMin = 10;

        _interpolateRoll = false;
        _interpolationStep = .2;
        _selectionPerCluster = false;
        _selectionPerType = false;

        _get2DOutline = true;
        _get3DOutline = true;
        _outlineStep = 2;
        _outlinefitRectangle = false;
        _getOutlinePerCluster = false;

        _applyClassification = false;

        // Paths go back to null, so the list built by getDetectionPropertyList carries null path
        // values until a map sets them.
        _shape2D = null;
        _path = null;
        _targetDirPath = null;

        classificationInclude = null;
        classificationExclude = null;
        classificationIncludeText = "";
        classificationExcludeText = "";


    }

    /**
     * Builds a new list on each call, in the same order as getDetectionPropertyList but without
     * the shape, trajectory and target-directory entries. The values are the field values at call
     * time, so call this after setDetectionParameters to show applied settings.
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        List<DetectionPropertyDefinition> list = new ArrayList<>();


        // The second argument puts each entry in either the "algorithm" or the "output" group.
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.FLAG_ALL_HITS, "1",flagAllHits,null,true,false,null,null));

        String[] listNearHits = { ParamsDefinition.NEAR_HITS_MARGIN };
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.NEAR_HITS_INCLUDE, "1",includeNearHits,null,true,false,null,listNearHits));
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.NEAR_HITS_MARGIN,"7",marginNearHits,"m",true,true,null,null));

        String[] listWatchList = { ParamsDefinition.WATCH_LIST_MARGIN };
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.WATCH_LIST_INCLUDE, "1",includeWatchList,null,true,false,null,listWatchList));
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.WATCH_LIST_MARGIN,"7",marginWatchList,"m",true,true,null,null));

        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.CUT_BOTTOM, "1",cutBottom,null,true,false,null,null));

        // The cluster toggle lists SELECTION_PER_CLUSTER among its related keys, even though that
        // entry is added in the output group further down.
        String[] listCluster = { ParamsDefinition.CLUSTER_DISTANCE, ParamsDefinition.CLUSTER_PTS_MIN, ParamsDefinition.SELECTION_PER_CLUSTER };
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.CLUSTER_HITS, "1",_clusterHits,null,true,false,null,listCluster));
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.CLUSTER_DISTANCE,"7",_clusterDistance,"m",true,true,null,null));
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.CLUSTER_PTS_MIN,"4",_clusterPtsMin,"#",true,true,null,null));

        String[] listInterpolate = { ParamsDefinition.INTERPOLATION_STEP };
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.INTERPOLATE_ROLL, "1",_interpolateRoll,null,true,false,null,listInterpolate));
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.INTERPOLATION_STEP,"7",_interpolationStep,"m",true,true,null,null));

        // The output-group entries follow. The definition for OUTLINE_STEP is built with false in
        // the argument where the algorithm margins pass true.
        list.add(new DetectionPropertyDefinition("automated","output",null,ParamsDefinition.SELECTION_PER_TYPE, "1",_selectionPerType,null,true,false,null,null));
        list.add(new DetectionPropertyDefinition("automated","output",null,ParamsDefinition.SELECTION_PER_CLUSTER, "1",_selectionPerCluster,null,true,false,null,null));

        list.add(new DetectionPropertyDefinition("automated","output",null,ParamsDefinition.OUTLINE_STEP,"7",_outlineStep,"m",true,false,null,null));
        list.add(new DetectionPropertyDefinition("automated","output",null,ParamsDefinition.OUTLINE_FIT_RECTANGLE, "1",_outlinefitRectangle,null,true,false,null,null));
        list.add(new DetectionPropertyDefinition("automated","output",null,ParamsDefinition.GET_OUTLINE_PER_CLUSTER, "1",_getOutlinePerCluster,null,true,false,null,null));

        list.add(new DetectionPropertyDefinition("automated","output",null,ParamsDefinition.APPLY_POINTCLOUD_CLASSIFICATION, "1",_applyClassification,null,true,false,null,null));
        // Uses the shorter constructor with no value. It only adds a title before the two
        // classification text entries.
        list.add(new DetectionPropertyDefinition("automated","algorithm","detector.classification_classes_title", "9",null,null,true));
        // The value is the class list text last applied by setDetectionParameters, or an empty
        // string after reset().
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,"detector.classification_classes_include", "104",classificationIncludeText,null,true,true,null,null));
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,"detector.classification_classes_exclude", "104",classificationExcludeText,null,true,true,null,null));

        // The array is sized to the list, so toArray fills it in place and returns it.
        return list.toArray(new DetectionPropertyDefinition[list.size()]);
    }

    /**
     * Lists the same settings as the measure-function list, plus the shape, trajectory and
     * target-directory paths, for 23 entries in total.
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        List<DetectionPropertyDefinition> list = new ArrayList<>();

        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.FLAG_ALL_HITS, "1",flagAllHits,null,true,false,null,null));

        String[] listNearHits = { ParamsDefinition.NEAR_HITS_MARGIN };
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.NEAR_HITS_INCLUDE, "1",includeNearHits,null,true,false,null,listNearHits));
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.NEAR_HITS_MARGIN,"7",marginNearHits,"m",true,true,null,null));

        String[] listWatchList = { ParamsDefinition.WATCH_LIST_MARGIN };
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.WATCH_LIST_INCLUDE, "1",includeWatchList,null,true,false,null,listWatchList));
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.WATCH_LIST_MARGIN,"7",marginWatchList,"m",true,true,null,null));

        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.CUT_BOTTOM, "1",cutBottom,null,true,false,null,null));

        String[] listCluster = { ParamsDefinition.CLUSTER_DISTANCE, ParamsDefinition.CLUSTER_PTS_MIN, ParamsDefinition.SELECTION_PER_CLUSTER };
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.CLUSTER_HITS, "1",_clusterHits,null,true,false,null,listCluster));
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.CLUSTER_DISTANCE,"7",_clusterDistance,"m",true,true,null,null));
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.CLUSTER_PTS_MIN,"4",_clusterPtsMin,"#",true,true,null,null));

        String[] listInterpolate = { ParamsDefinition.INTERPOLATION_STEP };
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.INTERPOLATE_ROLL, "1",_interpolateRoll,null,true,false,null,listInterpolate));
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,ParamsDefinition.INTERPOLATION_STEP,"7",_interpolationStep,"m",true,true,null,null));

        list.add(new DetectionPropertyDefinition("automated","output",null,ParamsDefinition.SELECTION_PER_TYPE, "1",_selectionPerType,null,true,false,null,null));
        list.add(new DetectionPropertyDefinition("automated","output",null,ParamsDefinition.SELECTION_PER_CLUSTER, "1",_selectionPerCluster,null,true,false,null,null));

        list.add(new DetectionPropertyDefinition("automated","output",null,ParamsDefinition.OUTLINE_STEP,"7",_outlineStep,"m",true,false,null,null));
        list.add(new DetectionPropertyDefinition("automated","output",null,ParamsDefinition.OUTLINE_FIT_RECTANGLE, "1",_outlinefitRectangle,null,true,false,null,null));
        list.add(new DetectionPropertyDefinition("automated","output",null,ParamsDefinition.GET_OUTLINE_PER_CLUSTER, "1",_getOutlinePerCluster,null,true,false,null,null));

        list.add(new DetectionPropertyDefinition("automated","output",null,ParamsDefinition.APPLY_POINTCLOUD_CLASSIFICATION, "1",_applyClassification,null,true,false,null,null));

        // These three path entries use the shorter constructor and pass false as its last
        // argument, where the title entry passes true.
        list.add(new DetectionPropertyDefinition("automated","algorithm",ParamsDefinition.SHAPE_FILEPATH,"9",_shape2D,null,false));
        list.add(new DetectionPropertyDefinition("automated","algorithm",ParamsDefinition.TRACK_FILEPATH,"9",_path,null,false));

        list.add(new DetectionPropertyDefinition("automated","algorithm",ParamsDefinition.TARGET_DIRPATH,"9",_targetDirPath,null,false));
        // Adds the same title and classification text entries as the measure-function list.
        list.add(new DetectionPropertyDefinition("automated","algorithm","detector.classification_classes_title", "9",null,null,true));
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,"detector.classification_classes_include", "104",classificationIncludeText,null,true,true,null,null));
        list.add(new DetectionPropertyDefinition("automated","algorithm",null,"detector.classification_classes_exclude", "104",classificationExcludeText,null,true,true,null,null));

        return list.toArray(new DetectionPropertyDefinition[list.size()]);
    }

}
