/*
 * Implements FeatureDetector with fixed answers so the detection code can find a converter through
 * DetectorManager. detectObjects is the only method with an effect: it copies the detection type
 * and preferences into static fields that tests read after a run. The nested subclass changes only
 * the feature type, so registering both classes gives one converter for pixel coordinate
 * conversion and one for segmentation conversion. The other detection, selection-file and
 * ground-clearing methods return empty lists, null or false.
 */
package com.torvibex.app.ext.image_pixel_detection;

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
 * The pixel coordinate converter as the detection part registers one (one editable "automated"
 * parameter); its run records what it was given. {@link Segmentations} is the segmentation
 * converter.
 */
public class AnnotationConverter implements FeatureDetector {

    /** The type and preferences of the last run (detectors are made anew on every look-up). */
    public static volatile String lastType;
    /**
     * volatile so a run on another thread is visible to the test thread; tests set lastRun to null
     * beforehand, so a null afterward means detectObjects was never called.
     */
    public static volatile Map<String, Object> lastRun;

    /** The segmentation converter. */
    public static final class Segmentations extends AnnotationConverter {
        @Override
        public String getFeatureType() { return DetectorManager.FEATURETYPE_SEGMENTATION_CONVERT; }
    }

    /**
     * Built from the feature type, so the two converters report different names.
     */
    public String getName() { return "Converter " + getFeatureType(); }
    public String getFeatureName() { return "Object"; }
    public String getFeaturesName() { return "Objects"; }
    public String getFeatureType() { return DetectorManager.FEATURETYPE_PIXEL_COORDINATE_CONVERT; }

    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        return getDetectionPropertyList();
    }

    /**
     * One editable parameter with the method "automated" and the key pixel.max_distance, the key
     * tests place in the parameters of a run.
     */
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return new DetectionPropertyDefinition[] {
                new DetectionPropertyDefinition("automated", "algorithm", "pixel.max_distance", "7", 50.0, "m", true),
        };
    }

    public AttributeDefinition[] getAttributeDefinitionList(int spatialType) { return new AttributeDefinition[0]; }

    /**
     * Answers only its own feature type with the method "automated", so the base class and the
     * segmentation subclass never take each other's requests.
     */
    public boolean canDetectFeatures(String featureType, String detectMethod) {
        return getFeatureType().equals(featureType) && "automated".equals(detectMethod);
    }

    public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectMethod, ArrayList<I_DataSet> dataSets,
            Object spatial, String featureName, Map<String, Object> preferences, Map<String, Object> variables,
            ProgressMonitor progress) {
        return new ArrayList<>();
    }

    public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataSet, Object objects, String featureName,
            Map<String, Object> preferences, Map<String, Object> variables, ProgressMonitor progress) {
        return new ArrayList<>();
    }

    public String getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
            ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        return null;
    }

    public boolean displayProgressbar() { return true; }

    public ArrayList<AttachmentObject> getAttachments(File file) { return new ArrayList<>(); }

    /**
     * Stores a sorted copy, so later changes to the caller's map do not show in lastRun; a TreeMap
     * rejects null keys, so such preferences would throw here. The result is true only for exactly
     * one non-null dataset.
     */
    public boolean detectObjects(String detectionType, String detectMethod, ArrayList<I_DataSet> dataSets,
            Map<String, Object> preferences, Map<String, Object> variables, ProgressMonitor progress) {
        lastType = detectionType;
        lastRun = new TreeMap<>(preferences);
        return dataSets.size() == 1 && dataSets.get(0) != null;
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
