/*
 * Stands in for a rail feature detector: it declares three parameters, two for the
 * "semi_automated" method and one for "automated", and accepts only the rail feature type.
 * detectObjects is the only method that does work: it copies the preferences and method into
 * static fields for tests to inspect, then writes two straight parallel rails as
 * detected_features.ovf into the results folder named by the preferences. The other detection
 * calls return empty lists, null or false. The static fields outlive a run, so a test sets lastRun
 * to null before a run it wants to observe.
 */
package com.torvibex.app.ext.rails;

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
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The rail detector as the detection part registers one: two editable "semi_automated" parameters
 * (and one of another method) and the run, which records what it was given and writes two rails into the result folder.
 */
public final class RailFinder implements FeatureDetector {

    /** The preferences and the method of the last run. */
    public static volatile Map<String, Object> lastRun;
    /**
     * Volatile, so values written by a run on any thread are seen by the thread that reads them
     * afterwards.
     */
    public static volatile String lastMethod;

    public String getName() { return "Rail Detection"; }
    public String getFeatureName() { return "Rail"; }
    public String getFeaturesName() { return "Rails"; }
    public String getFeatureType() { return DetectorManager.FEATURETYPE_RAIL; }

    /**
     * The preference panel offers the same three definitions as the detection list.
     */
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        return getDetectionPropertyList();
    }

    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // The rail tests rely on rail.gauge defaulting to 1.435 and rail.max_gap to 0.5 under
        // "semi_automated", and on rail.min_length belonging to "automated", which the
        // semi-automated list must leave out.
        return new DetectionPropertyDefinition[] {
                new DetectionPropertyDefinition("semi_automated", "algorithm", "rail.gauge", "7", 1.435, "m", true),
                new DetectionPropertyDefinition("semi_automated", "filtering", "rail.max_gap", "7", 0.5, "m", true),
                new DetectionPropertyDefinition("automated", "algorithm", "rail.min_length", "7", 10.0, "m", true),
        };
    }

    public AttributeDefinition[] getAttributeDefinitionList(int spatialType) { return new AttributeDefinition[0]; }

    /**
     * The method is ignored: any method is accepted once the feature type equals the rail type.
     */
    public boolean canDetectFeatures(String featureType, String detectMethod) {
        return getFeatureType().equals(featureType);
    }

    /**
     * Returns no features; the rail tests reach the detector only through detectObjects.
     */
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
        // A sorted copy: later changes to the caller's map leave what the test reads unchanged.
        lastRun = new TreeMap<>(preferences);
        lastMethod = detectMethod;
        /* Two rails found. */
        File target = new File((String) preferences.get("detectedFeatures.results_target_dirpath"), "detected_features.ovf");
        // The folder comes from the detectedFeatures.results_target_dirpath preference; if it is
        // absent the cast yields null and File resolves the name on its own, relative to the
        // working directory.
        try {
            OVFFile.writeFile(target.getPath(), 1, false, false, false, new Model[] {rails()});
        } catch (Exception e) {
            // A failed write is reported as false rather than thrown, so the run counts as
            // unsuccessful.
            return false;
        }
        return true;
    }

    /** Two rails, as lines. */
    public static Model rails() {
        // Model id 1 holding 3D line objects.
        Model rails = Model.create(new ModelDefinition(1, "Rails", CoordinateModel.CM_3D, 5, ModelDefinition.LINE));
        for (int i = 1; i <= 2; i++) {
            SPath path = new SPath(CoordinateModel.CM_3D);
            // Rail i runs 50 units along x at y = i × 1.435: rail 1 at y 1.435, rail 2 at y 2.87,
            // one gauge apart.
            path.addPart(SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(0, i * 1.435, 0), new Coord3dDouble(50, i * 1.435, 0)}, false));
            // Object ids 1 and 2 with no attributes; the project counts them as "2" detected
            // objects.
            rails.addObject(new SpatialInformationObject(i, new SpatialLine(path), new AttributeSet[0]), true);
        }
        return rails;
    }

    /**
     * Selection files are not produced; the call reports false.
     */
    public boolean createSelectionFile(I_DataSet dataSet, File file, SpatialBox spatialBox, ViewDefinition viewDefinition,
            Map<String, Object> variables, ProgressMonitor progress) {
        return false;
    }

    /**
     * Ground clearing is not done; the call reports false.
     */
    public boolean clearGround(File pointCloudLas, File currentObjects, ViewDefinition viewDefinition,
            Map<String, Object> variables, ProgressMonitor progress) {
        return false;
    }
}
