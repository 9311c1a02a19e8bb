/*
 * Implements FeatureDetector for the tree feature type with three property definitions: two of
 * method "automated" and one of "semi_automated", each with true as its last argument. Only
 * detectObjects does work. It copies the preferences and the method into the static fields lastRun
 * and lastMethod, then writes the two points built by trees() to detected_features.ovf inside the
 * folder named by the preference detectedFeatures.results_target_dirpath. The other detection and
 * file methods return empty lists, null or false, so a caller of them gets no features.
 */
package com.torvibex.app.ext.trees;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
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
 * The tree detector as the detection part registers one: its parameters (two editable "automated"
 * ones, one of another method) and the run, which records what it was given and writes two trees
 * into the result folder.
 */
public final class TreeFinder implements FeatureDetector {

    /** The preferences and the method of the last run. */
    public static volatile Map<String, Object> lastRun;
    /**
     * Both fields are static, so they hold the values of the latest call whichever instance ran
     * it; tests set lastRun to null before a run so that a non-null value proves a new call
     * happened.
     */
    public static volatile String lastMethod;

    public String getName() { return "Tree Detection"; }
    public String getFeatureName() { return "Tree"; }
    public String getFeaturesName() { return "Trees"; }
    public String getFeatureType() { return DetectorManager.FEATURETYPE_TREE; }

    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        return getDetectionPropertyList();
    }

    /**
     * A new array is built on each call, and the preference-panel variant returns this same list;
     * TreeDetector keeps only the editable "automated" entries, so it gets tree.min_height then
     * tree.crown_diameter, in array order.
     */
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return new DetectionPropertyDefinition[] {
                new DetectionPropertyDefinition("automated", "algorithm", "tree.min_height", "7", 2.0, "m", true),
                new DetectionPropertyDefinition("automated", "filtering", "tree.crown_diameter", "7", 0.6, "m", true),
                new DetectionPropertyDefinition("semi_automated", "algorithm", "tree.seed_radius", "7", 1.0, "m", true),
        };
    }

    public AttributeDefinition[] getAttributeDefinitionList(int spatialType) { return new AttributeDefinition[0]; }

    /**
     * detectMethod is ignored: the answer depends only on the feature type, so "automated" and
     * "semi_automated" get the same answer.
     */
    public boolean canDetectFeatures(String featureType, String detectMethod) {
        return getFeatureType().equals(featureType);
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

    public boolean detectObjects(String detectionType, String detectMethod, ArrayList<I_DataSet> dataSets,
            Map<String, Object> preferences, Map<String, Object> variables, ProgressMonitor progress) {
        // The TreeMap copy keeps the recorded values fixed even if the caller later changes its
        // map; lastRun and lastMethod are set before the write, so they are recorded even when the
        // method returns false.
        lastRun = new TreeMap<>(preferences);
        lastMethod = detectMethod;
        /* Two trees found. */
        File target = new File((String) preferences.get("detectedFeatures.results_target_dirpath"), "detected_features.ovf");
        try {
            // Any exception from the write is turned into a false result with no message.
            OVFFile.writeFile(target.getPath(), 1, false, false, false, new Model[] {trees()});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /** Two trees, as points. */
    public static Model trees() {
        Model trees = Model.create(new ModelDefinition(1, "Trees", CoordinateModel.CM_3D, 1, ModelDefinition.POINT));
        // The loop makes ids 1 and 2 at (1,1,0) and (2,2,0) with no attributes; these two objects
        // are the "2" the test expects as the number of detected trees.
        for (int i = 1; i <= 2; i++) {
            SpatialPoint tree = new SpatialPoint(CoordinateModel.CM_3D, new Coordinate[] {new Coord3dDouble(i, i, 0)});
            trees.addObject(new SpatialInformationObject(i, tree, new AttributeSet[0]), true);
        }
        return trees;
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
