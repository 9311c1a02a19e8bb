/*
 * Holds the clash-detection settings and moves them between a string-keyed map and arrays of
 * property descriptors. The constructor calls reset() to load defaults. setDetectionParameters
 * then overwrites each field whose key is present and parses, and keeps the current value
 * otherwise. The two getters read the fields at call time, so they reflect whatever was last
 * applied. Keys come from ParamsDefinition, except the two classification class keys, which are
 * literals repeated in the setter and both getters. getDetectionPropertyList also carries the
 * shape, trajectory and target directory paths, while getDetectionPropertyListMeasureFunction
 * leaves them out and is otherwise the same list.
 */
package com.torvibex.app.ext.feature_detection.clashes;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A set of all parameters used to detect clashes
 *
 */

public class Params implements Parameters {

    // NEARNESS PARAMETERS: FOR HITS AND WATCH LIST
    protected boolean flagAllHits;                           // flag any hit
    protected boolean includeNearHits;                       // include near hits
    protected double marginNearHits;                         // margin = half-window for near hits detection
    protected boolean includeWatchList;                      // include watch list
    protected double marginWatchList;                        // margin = half-window for watch list detection
    protected boolean cutBottom;                             // should cut the bottom
    // TREATMENTS AND FILTERS
    protected boolean _clusterHits;                          // should do hit clustering
    /**
     * Reported in the descriptor lists with unit "m"; reset() sets it to 1.0.
     */
    protected double _clusterDistance;                       // max distance for clustering
    /**
     * Reported with unit "#"; reset() sets it to 10, and a value that fails to parse as an integer
     * falls back to the current one.
     */
    protected int _clusterPtsMin;                            // minimum size (points) for clustering
    protected boolean _interpolateRoll;                      // should interpolate roll
    /**
     * Step paired with _interpolateRoll: reported in metres ("m"), default 0.2, and listed as the
     * only key under the INTERPOLATE_ROLL toggle.
     */
    protected double _interpolationStep;
    // DETECTION RESULTS
    protected boolean _selectionPerType;
    protected boolean _selectionPerCluster;
    // OUTPUTS
    protected boolean _getClashOutline;
    /**
     * The 2D and 3D outline flags have no key of their own: each setDetectionParameters call
     * copies _getClashOutline into both, so setting them directly lasts only until the next call.
     */
    protected boolean _get2DOutline;
    protected boolean _get3DOutline;
    /**
     * Reported in metres with a default of 2.0; listed under the GET_CLASH_OUTLINE toggle together
     * with the fit-rectangle and per-cluster flags.
     */
    protected double _outlineStep;
    protected boolean _outlinefitRectangle;
    protected boolean _getOutlinePerCluster;
    protected boolean _applyClassification;
    // INPUT SHAPE FILE AND TRAJECTORY FILEPATHS
    protected String _shape2D;
    protected String _path;
    // OUTPUT DIRECTORY
    protected String _targetDirPath;
    // POINTCLOUD CLASSIFICATION
    protected Integer[] classificationInclude;
    protected Integer[] classificationExclude;
    /**
     * Kept so the descriptor lists can echo the exact text that produced the arrays; reset() sets
     * both to "" rather than null.
     */
    private String classificationIncludeText, classificationExcludeText;


    // constructor
    public Params() {
        // Loading defaults here means a fresh instance is usable even if setDetectionParameters is
        // never called or finds none of its keys.
        reset();
    }


    /**
     * Set the input parameters
     *
     * @param params input parameters
     */
    @Override
    public void setDetectionParameters(Map<String, Object> params) {
        // Every key is read in its own try block: an absent key makes get() return null and
        // toString() throw, and the empty catch leaves that field as it was, so one bad entry
        // cannot stop the remaining fields from loading. A null map leaves every field unchanged.
        try {
            // The current value is passed as the fallback, so an unparseable boolean keeps the
            // previous setting. For example, after reset() a bad value keeps true.
            this.flagAllHits = Numbers.getBoolean(params.get(ParamsDefinition.FLAG_ALL_HITS).toString(), this.flagAllHits);
        } catch (Exception e) {
        }
        try {
            this.includeNearHits = Numbers.getBoolean(params.get(ParamsDefinition.NEAR_HITS_INCLUDE).toString(), this.includeNearHits);
        } catch (Exception e) {
        }
        try {
            // getDouble takes no fallback here; if it throws, the catch keeps the previous margin
            // (0.5 after reset()).
            this.marginNearHits = Numbers.getDouble(params.get(ParamsDefinition.NEAR_HITS_MARGIN).toString());
        } catch (Exception e) {
        }
        try {
            this.includeWatchList = Numbers.getBoolean(params.get(ParamsDefinition.WATCH_LIST_INCLUDE).toString(), this.includeWatchList);
        } catch (Exception e) {
        }
        try {
            this.marginWatchList = Numbers.getDouble(params.get(ParamsDefinition.WATCH_LIST_MARGIN).toString());
        } catch (Exception e) {
        }
        // cutting jobs
        try {
            this.cutBottom = Numbers.getBoolean(params.get(ParamsDefinition.CUT_BOTTOM).toString(), this.cutBottom);
        } catch (Exception e) {
        }
        // clustering jobs
        try {
            this._clusterHits = Numbers.getBoolean(params.get(ParamsDefinition.CLUSTER_HITS).toString(), this._clusterHits);
        } catch (Exception e) {
        }
        try {
            this._clusterDistance = Numbers.getDouble(params.get(ParamsDefinition.CLUSTER_DISTANCE).toString());
        } catch (Exception e) {
        }
        try {
            // Same fallback pattern as the booleans: a non-integer text keeps the current minimum
            // (10 after reset()).
            this._clusterPtsMin = Numbers.getInteger(params.get(ParamsDefinition.CLUSTER_PTS_MIN).toString(), this._clusterPtsMin);
        } catch (Exception e) {
        }
        // other algo jobs
        try {
            this._interpolateRoll = Numbers.getBoolean(params.get(ParamsDefinition.INTERPOLATE_ROLL).toString(), this._interpolateRoll);
        } catch (Exception e) {
        }
        try {
            this._interpolationStep = Numbers.getDouble(params.get(ParamsDefinition.INTERPOLATION_STEP).toString());
        } catch (Exception e) {
        }
        // outputs
        try {
            this._selectionPerType = Numbers.getBoolean(params.get(ParamsDefinition.SELECTION_PER_TYPE).toString(), this._selectionPerType);
        } catch (Exception e) {
        }
        try {
            this._selectionPerCluster = Numbers.getBoolean(params.get(ParamsDefinition.SELECTION_PER_CLUSTER).toString(), this._selectionPerCluster);
        } catch (Exception e) {
        }
        try {
            this._getClashOutline = Numbers.getBoolean(params.get(ParamsDefinition.GET_CLASH_OUTLINE).toString(), this._getClashOutline);
        } catch (Exception e) {
        }
        // Runs outside any try block and after the outline flag is read, so when the key is absent
        // both copies take the retained value rather than being left alone.
        this._get2DOutline = this._getClashOutline;
        this._get3DOutline = this._getClashOutline;
        try {
            this._outlineStep = Numbers.getDouble(params.get(ParamsDefinition.OUTLINE_STEP).toString());
        } catch (Exception e) {
        }
        try {
            this._outlinefitRectangle = Numbers.getBoolean(params.get(ParamsDefinition.OUTLINE_FIT_RECTANGLE).toString(), this._outlinefitRectangle);
        } catch (Exception e) {
        }
        try {
            this._getOutlinePerCluster = Numbers.getBoolean(params.get(ParamsDefinition.GET_OUTLINE_PER_CLUSTER).toString(), this._getOutlinePerCluster);
        } catch (Exception e) {
        }
        try{
            this._applyClassification = Numbers.getBoolean(params.get(ParamsDefinition.APPLY_POINTCLOUD_CLASSIFICATION).toString(), this._applyClassification);
        } catch (Exception e) {
        }
        // file paths
        try {
            // No path validation happens here; downstream code receives whatever string the map
            // held.
            this._shape2D = params.get(ParamsDefinition.SHAPE_FILEPATH).toString();
        } catch (Exception e) {
        }
        try {
            this._path = params.get(ParamsDefinition.TRACK_FILEPATH).toString();
        } catch (Exception e) {
        }
        // Target directory path
        try {
            this._targetDirPath = params.get(ParamsDefinition.TARGET_DIRPATH).toString();
        } catch (Exception e) {
        }

        // special case of included classification classes
        try{
            // These keys are literals rather than ParamsDefinition constants; the same strings
            // appear in both descriptor getters, so a rename must touch all three places.
            String text = params.get("detector.classification_classes_include").toString();
            this.classificationInclude = ParametersUtils.getClassificationClasses(text);
            // The text is stored only after getClassificationClasses returned, so a text that
            // fails to parse updates neither the array nor the text, and the two stay matched.
            this.classificationIncludeText = text;
        }catch (Exception e){

        }
        // special case of excluded classification classes
        try{
            String text = params.get("detector.classification_classes_exclude").toString();
            this.classificationExclude = ParametersUtils.getClassificationClasses(text);
            this.classificationExcludeText = text;
        }catch (Exception e){

        }

    }



    /**
     * Restores every field, including the mirrored 2D/3D flags, which are false here to match
     * _getClashOutline.
     */
    @Override
    public void reset() {
        this.flagAllHits = true;
        this.includeNearHits = false;
        this.marginNearHits = 0.5;
        this.includeWatchList = false;
        this.marginWatchList = 1.0;
        this.cutBottom = false;
        this._clusterHits = true;
        this._clusterDistance = 1.0;
        this._clusterPtsMin = 10;
        this._interpolateRoll = false;
        this._interpolationStep = 0.2;
        this._selectionPerCluster = false;
        this._selectionPerType = false;
        this._getClashOutline = false;
        this._get2DOutline = false;
        this._get3DOutline = false;
        this._outlineStep = 2.0;
        this._outlinefitRectangle = false;
        this._getOutlinePerCluster = false;
        this._applyClassification = false;
        this._shape2D = null;
        this._path = null;
        this._targetDirPath = null;
        this.classificationInclude = null;
        this.classificationExclude = null;
        this.classificationIncludeText = "";
        this.classificationExcludeText = "";
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        // Built fresh on each call from the current field values, so changes made by
        // setDetectionParameters show up the next time it runs.
        List<DetectionPropertyDefinition> lst = new ArrayList<>();

        // Booleans are passed with a null unit, while the numeric entries below pass "m" or "#".
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.FLAG_ALL_HITS, "1", this.flagAllHits, null,
                true, false, null, null));
        // The trailing array names the margin key that belongs with this toggle; the margin also
        // has its own entry right after.
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.NEAR_HITS_INCLUDE, "1", this.includeNearHits, null,
                true, false, null, new String[] {ParamsDefinition.NEAR_HITS_MARGIN}));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.NEAR_HITS_MARGIN, "7", this.marginNearHits, "m",
                true, true, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.WATCH_LIST_INCLUDE, "1", this.includeWatchList, null,
                true, false, null, new String[] {ParamsDefinition.WATCH_LIST_MARGIN}));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.WATCH_LIST_MARGIN, "7", this.marginWatchList, "m",
                true, true, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.CUT_BOTTOM, "1", this.cutBottom, null,
                true, false, null, null));
        // The cluster toggle lists SELECTION_PER_CLUSTER from the "output" group as well as its
        // own distance and minimum-size keys, so the grouping crosses the algorithm/output split.
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.CLUSTER_HITS, "1", this._clusterHits, null,
                true, false, null, new String[] {ParamsDefinition.CLUSTER_DISTANCE, ParamsDefinition.CLUSTER_PTS_MIN, ParamsDefinition.SELECTION_PER_CLUSTER}));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.CLUSTER_DISTANCE, "7", this._clusterDistance, "m",
                true, true, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.CLUSTER_PTS_MIN, "4", this._clusterPtsMin, "#",
                true, true, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.INTERPOLATE_ROLL, "1", this._interpolateRoll, null,
                true, false, null, new String[] {ParamsDefinition.INTERPOLATION_STEP}));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.INTERPOLATION_STEP, "7", this._interpolationStep, "m",
                true, true, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "output", null, ParamsDefinition.SELECTION_PER_TYPE, "1", this._selectionPerType, null,
                true, false, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "output", null, ParamsDefinition.SELECTION_PER_CLUSTER, "1", this._selectionPerCluster, null,
                true, false, null, null));
        // OUTLINE_STEP, OUTLINE_FIT_RECTANGLE and GET_OUTLINE_PER_CLUSTER are named here and also
        // listed individually below.
        lst.add(new DetectionPropertyDefinition("automated", "output", null, ParamsDefinition.GET_CLASH_OUTLINE, "1", this._getClashOutline, null,
                true, false, null, new String[] {ParamsDefinition.OUTLINE_STEP, ParamsDefinition.OUTLINE_FIT_RECTANGLE, ParamsDefinition.GET_OUTLINE_PER_CLUSTER}));
        lst.add(new DetectionPropertyDefinition("automated", "output", null, ParamsDefinition.OUTLINE_STEP, "7", this._outlineStep, "m",
                true, true, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "output", null, ParamsDefinition.OUTLINE_FIT_RECTANGLE, "1", this._outlinefitRectangle, null,
                true, true, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "output", null, ParamsDefinition.GET_OUTLINE_PER_CLUSTER, "1", this._getOutlinePerCluster, null,
                true, true, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "output", null, ParamsDefinition.APPLY_POINTCLOUD_CLASSIFICATION, "1", this._applyClassification, null,
                true, false, null, null));

        // special args for pointcloud classification --> string table of classes to be included/screened
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", "detector.classification_classes_title", "9", null, null, true));
        // The include and exclude entries carry the class list text last applied by
        // setDetectionParameters, or an empty string after reset().
        lst.add(new DetectionPropertyDefinition("automated","algorithm", null, "detector.classification_classes_include", "104",this.classificationIncludeText, null, true, true, null, null ));
        lst.add(new DetectionPropertyDefinition("automated","algorithm", null, "detector.classification_classes_exclude", "104",this.classificationExcludeText, null, true, true, null, null ));


        // Passing a presized array lets toArray fill it directly; the caller receives a new array
        // each time.
        return lst.toArray(new DetectionPropertyDefinition[lst.size()]);
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // Same entries and order as getDetectionPropertyListMeasureFunction for the first eighteen
        // entries, followed by the three path entries and then the classification entries.
        List<DetectionPropertyDefinition> lst = new ArrayList<>();

        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.FLAG_ALL_HITS, "1", this.flagAllHits, null,
                true, false, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.NEAR_HITS_INCLUDE, "1", this.includeNearHits, null,
                true, false, null, new String[] {ParamsDefinition.NEAR_HITS_MARGIN}));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.NEAR_HITS_MARGIN, "7", this.marginNearHits, "m",
                true, true, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.WATCH_LIST_INCLUDE, "1", this.includeWatchList, null,
                true, false, null, new String[] {ParamsDefinition.WATCH_LIST_MARGIN}));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.WATCH_LIST_MARGIN, "7", this.marginWatchList, "m",
                true, true, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.CUT_BOTTOM, "1", this.cutBottom, null,
                true, false, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.CLUSTER_HITS, "1", this._clusterHits, null,
                true, false, null, new String[] {ParamsDefinition.CLUSTER_DISTANCE, ParamsDefinition.CLUSTER_PTS_MIN, ParamsDefinition.SELECTION_PER_CLUSTER}));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.CLUSTER_DISTANCE, "7", this._clusterDistance, "m",
                true, true, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.CLUSTER_PTS_MIN, "4", this._clusterPtsMin, "#",
                true, true, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.INTERPOLATE_ROLL, "1", this._interpolateRoll, null,
                true, false, null, new String[] {ParamsDefinition.INTERPOLATION_STEP}));
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", null, ParamsDefinition.INTERPOLATION_STEP, "7", this._interpolationStep, "m",
                true, true, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "output", null, ParamsDefinition.SELECTION_PER_TYPE, "1", this._selectionPerType, null,
                true, false, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "output", null, ParamsDefinition.SELECTION_PER_CLUSTER, "1", this._selectionPerCluster, null,
                true, false, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "output", null, ParamsDefinition.GET_CLASH_OUTLINE, "1", this._getClashOutline, null,
                true, false, null, new String[] {ParamsDefinition.OUTLINE_STEP, ParamsDefinition.OUTLINE_FIT_RECTANGLE, ParamsDefinition.GET_OUTLINE_PER_CLUSTER}));
        lst.add(new DetectionPropertyDefinition("automated", "output", null, ParamsDefinition.OUTLINE_STEP, "7", this._outlineStep, "m",
                true, true, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "output", null, ParamsDefinition.OUTLINE_FIT_RECTANGLE, "1", this._outlinefitRectangle, null,
                true, true, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "output", null, ParamsDefinition.GET_OUTLINE_PER_CLUSTER, "1", this._getOutlinePerCluster, null,
                true, true, null, null));
        lst.add(new DetectionPropertyDefinition("automated", "output", null, ParamsDefinition.APPLY_POINTCLOUD_CLASSIFICATION, "1", this._applyClassification, null,
                true, false, null, null));

        // input file paths
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.SHAPE_FILEPATH, "9", this._shape2D, null, false));
        // Path entries use the shorter constructor with false as the last argument, unlike the
        // classification title below, which passes true.
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TRACK_FILEPATH, "9", this._path, null, false));
        // target dir path
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", ParamsDefinition.TARGET_DIRPATH, "9", this._targetDirPath, null, false));

        // special args for pointcloud classification --> string table of classes to be included/screened
        lst.add(new DetectionPropertyDefinition("automated", "algorithm", "detector.classification_classes_title", "9", null, null, true));
        // Like the other list, these echo classificationIncludeText and classificationExcludeText,
        // which are "" after reset() and never null.
        lst.add(new DetectionPropertyDefinition("automated","algorithm", null, "detector.classification_classes_include", "104",this.classificationIncludeText, null, true, true, null, null ));
        lst.add(new DetectionPropertyDefinition("automated","algorithm", null, "detector.classification_classes_exclude", "104",this.classificationExcludeText, null, true, true, null, null ));


        // Returns a new array on every call, so callers may keep it without it changing later.
        return lst.toArray(new DetectionPropertyDefinition[lst.size()]);
    }
}
