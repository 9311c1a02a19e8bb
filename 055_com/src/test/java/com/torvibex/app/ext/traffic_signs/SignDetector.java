package com.torvibex.app.ext.traffic_signs;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The traffic sign detector as the detection part registers one: its parameters (two editable
 * "automated" ones, one fixed, one of another method) and the run, which records what it was given.
 */
public final class SignDetector implements FeatureDetector {

    /** The preferences of the last run. */
    public static volatile Map<String, Object> lastRun;

    /** The detection level (method) of the last run. */
    public static volatile String lastLevel;

    public String getName() { return "Traffic Sign Detection"; }
    public String getFeatureName() { return "Traffic Sign"; }
    public String getFeaturesName() { return "Traffic Signs"; }
    public String getFeatureType() { return DetectorManager.FEATURETYPE_TRAFFIC_SIGN; }

    /**
     * Delegates to getDetectionPropertyList, so the preference panel and the detection code see
     * the same four definitions. Each call builds a fresh array.
     */
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        return getDetectionPropertyList();
    }

    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // The rules test expects only the first two entries as "automated" parameters. The third
        // has false as its last argument and is left out, and the fourth belongs to
        // "semi_automated".
        return new DetectionPropertyDefinition[] {
                new DetectionPropertyDefinition("automated", "algorithm", "traffic_sign_min_height", "7", 2.0, "m", true),
                new DetectionPropertyDefinition("automated", "output", "traffic_sign_max_size", "7", 1.0, "m", true),
                new DetectionPropertyDefinition("automated", "algorithm", "traffic_sign_fixed", "7", 0.5, "m", false),
                new DetectionPropertyDefinition("semi_automated", "algorithm", "traffic_sign_semi", "7", 3.0, "m", true),
        };
    }

    /**
     * Returns a zero-length array rather than null for every spatial type.
     */
    public AttributeDefinition[] getAttributeDefinitionList(int spatialType) { return new AttributeDefinition[0]; }

    /**
     * Both checks must pass. A null argument simply yields false, because the calls run on the
     * non-null constant side. "semi_automated" is refused even though a parameter is declared for
     * it.
     */
    public boolean canDetectFeatures(String featureType, String detectMethod) {
        return getFeatureType().equals(featureType) && "automated".equals(detectMethod);
    }

    /**
     * Reads none of its arguments and always returns a new, empty, mutable list.
     */
    public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectMethod, ArrayList<I_DataSet> dataSets,
            Object spatial, String featureName, Map<String, Object> preferences, Map<String, Object> variables,
            ProgressMonitor progress) {
        return new ArrayList<>();
    }

    /**
     * Like the data-set-list overload, it ignores its inputs and returns a new empty list.
     */
    public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataSet, Object objects, String featureName,
            Map<String, Object> preferences, Map<String, Object> variables, ProgressMonitor progress) {
        return new ArrayList<>();
    }

    public String getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
            ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        // Returns null, not an empty string, so callers must check for null before using the
        // result.
        return null;
    }

    public boolean displayProgressbar() { return true; }

    public ArrayList<AttachmentObject> getAttachments(File file) { return new ArrayList<>(); }

    public boolean detectObjects(String detectionType, String detectMethod, ArrayList<I_DataSet> dataSets,
            Map<String, Object> preferences, Map<String, Object> variables, ProgressMonitor progress) {
        // The TreeMap copy keeps entries sorted by key, and later changes to the caller's map
        // don't reach it. A null map or a null key throws here, before anything is recorded.
        lastRun = new TreeMap<>(preferences);
        lastLevel = detectMethod;
        // The run is recorded before this check. An empty list therefore still updates both fields
        // but returns false, and one or more data sets return true.
        return !dataSets.isEmpty();
    }

    public boolean createSelectionFile(I_DataSet dataSet, File file, SpatialBox spatialBox, ViewDefinition viewDefinition,
            Map<String, Object> variables, ProgressMonitor progress) {
        return false;
    }

    public boolean clearGround(File pointCloudLas, File currentObjects, ViewDefinition viewDefinition,
            Map<String, Object> variables, ProgressMonitor progress) {
        return false;
    }
}
