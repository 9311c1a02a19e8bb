package com.torvibex.app.ext.clash_detection2;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The clash detector as the detection part registers one: it records its inputs and writes a
 * results file in the target directory.
 */
public final class TestClashDetector implements FeatureDetector {

    /** The inputs and datasets of the last run. */
    public static volatile Map<String, Object> lastRun;
    /**
     * A new list of the datasets passed to the last run, so later changes to the caller's list do
     * not show here.
     */
    public static volatile ArrayList<I_DataSet> lastDataSets;

    public String getName() { return "Clash Detector"; }
    public String getFeatureName() { return "Clash"; }
    public String getFeaturesName() { return "Clashes"; }
    public String getFeatureType() { return DetectorManager.FEATURETYPE_CLASH_DETECTION; }
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() { return null; }

    /**
     * Two length properties for the automated algorithm, a step of 0.5 m and a tolerance of 0.1 m.
     */
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return new DetectionPropertyDefinition[] {
                new DetectionPropertyDefinition("automated", "algorithm", "clash_detector.step", "7", 0.5, "m", true),
                new DetectionPropertyDefinition("automated", "algorithm", "clash_detector.tolerance", "7", 0.1, "m", true),
        };
    }

    public AttributeDefinition[] getAttributeDefinitionList(int spatialType) { return null; }

    /**
     * Matches only the clash feature type with the "automated" method; a null type or method gives
     * false.
     */
    public boolean canDetectFeatures(String featureType, String detectMethod) {
        return getFeatureType().equals(featureType) && "automated".equals(detectMethod);
    }

    public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectMethod, ArrayList<I_DataSet> dataSets,
            Object spatial, String featureName, Map<String, Object> preferences, Map<String, Object> variables, ProgressMonitor progress) {
        return null;
    }

    public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataSet, Object objects, String featureName,
            Map<String, Object> preferences, Map<String, Object> variables, ProgressMonitor progress) {
        return null;
    }

    public String getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
            ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        return null;
    }

    public boolean displayProgressbar() { return true; }

    public ArrayList<AttachmentObject> getAttachments(File file) { return null; }

    public boolean detectObjects(String detectionType, String detectMethod, ArrayList<I_DataSet> dataSets,
            Map<String, Object> inputs, Map<String, Object> outputs, ProgressMonitor progress) throws Exception {
        // The TreeMap copy sorts the input keys, so a map holding a null key throws here.
        lastRun = new TreeMap<>(inputs);
        lastDataSets = new ArrayList<>(dataSets);
        // A missing key gives a null path, and new File then throws a NullPointerException.
        File target = new File((String) inputs.get("detectedFeatures.results_target_dirpath"));
        // The target directory must already exist; an existing clashes.txt is overwritten with the
        // single line.
        Files.writeString(new File(target, "clashes.txt").toPath(), "1 clash\n");
        // Reached only after the write succeeds; any I/O failure propagates as the exception
        // instead.
        return true;
    }

    public boolean createSelectionFile(I_DataSet dataSet, File file, SpatialBox spatialBox, ViewDefinition viewDefinition, Map<String, Object> variables,
            ProgressMonitor progress) {
        return false;
    }

    public boolean clearGround(File pointCloudLas, File currentObjects, ViewDefinition viewDefinition, Map<String, Object> variables,
            ProgressMonitor progress) {
        return false;
    }
}
