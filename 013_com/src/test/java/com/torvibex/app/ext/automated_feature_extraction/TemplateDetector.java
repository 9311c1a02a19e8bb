/*
 * Implements the detector interface for the template 2D type with fixed answers, so tests can
 * register it with DetectorManager by class name and then inspect what a run received. Only the
 * single-dataset detectFeatures does any work. It copies the preferences into lastRun, keeps its
 * objects argument in lastArea, and writes an empty OVF layer at results_target_dirpath joined
 * with results_path. The other detection, selection and ground methods return empty lists, null or
 * false.
 */
package com.torvibex.app.ext.automated_feature_extraction;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * An automated template 2D detector as the detection part registers one: two editable parameters
 * and one fixed; its run records what it was given and writes an empty results layer where told.
 */
public final class TemplateDetector implements FeatureDetector {

    /** The preferences of the last run. */
    public static volatile Map<String, Object> lastRun;

    /** The search area and its CRS of the last run. */
    public static volatile Object lastArea;

    /**
     * getFeatureType must agree with canDetectFeatures and with the type the tests pass to the
     * extension.
     */
    public String getName() { return "Automated Template 2D"; }
    public String getFeatureName() { return "Template"; }
    public String getFeaturesName() { return "Templates"; }
    public String getFeatureType() { return DetectorManager.FEATURETYPE_TEMPLATE_2D; }

    /**
     * The preference panel list and the full list are the same three definitions.
     */
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        return getDetectionPropertyList();
    }

    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // Two definitions end in true and one in false, and the tests declare as editable exactly
        // the two true ones; template_threshold defaults to 0.8, the value later read back from
        // the saved parameters.
        return new DetectionPropertyDefinition[] {
                new DetectionPropertyDefinition("automated", "algorithm", "template_threshold", "7", 0.8, "", true),
                new DetectionPropertyDefinition("automated", "output", "template_min_size", "7", 0.5, "m", true),
                new DetectionPropertyDefinition("automated", "algorithm", "template_fixed", "7", 2.0, "m", false),
        };
    }

    public AttributeDefinition[] getAttributeDefinitionList(int spatialType) { return new AttributeDefinition[0]; }

    public boolean canDetectFeatures(String featureType, String detectMethod) {
        // Accepts only this one type together with the "automated" method.
        return getFeatureType().equals(featureType) && "automated".equals(detectMethod);
    }

    public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectMethod, ArrayList<I_DataSet> dataSets,
            Object spatial, String featureName, Map<String, Object> preferences, Map<String, Object> variables,
            ProgressMonitor progress) {
        // The multi-dataset variant records nothing and leaves both static fields as they were.
        return new ArrayList<>();
    }

    public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataSet, Object objects, String featureName,
            Map<String, Object> preferences, Map<String, Object> variables, ProgressMonitor progress) {
        // A TreeMap copy, so later changes to the caller's map do not change what the test reads;
        // volatile makes a write from any thread visible to the test's reads.
        lastRun = new TreeMap<>(preferences);
        lastArea = objects;
        try {
            // With a null results_target_dirpath the File constructor treats the path as the child
            // alone.
            File target = new File((String) preferences.get("detectedFeatures.results_target_dirpath"),
                    (String) preferences.get("detector.results_path"));
            OVFFile.writeFile(target.getPath(), 1, false, false, false, new Model[0]);
        } catch (Exception e) {
            // Write failures surface as IllegalStateException, since this method declares no
            // checked exception.
            throw new IllegalStateException(e);
        }
        // An empty list, which the test sees as zero detected objects.
        return new ArrayList<>();
    }

    public String getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
            ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        return null;
    }

    public boolean displayProgressbar() { return true; }

    public ArrayList<AttachmentObject> getAttachments(File file) { return new ArrayList<>(); }

    public boolean detectObjects(String detectionType, String detectMethod, ArrayList<I_DataSet> dataSets,
            Map<String, Object> preferences, Map<String, Object> variables, ProgressMonitor progress) {
        // No object detection here; like createSelectionFile and clearGround, it reports false.
        return false;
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
