/*
 * A feature detector for the image coverage feature type, registered by ImageCoverageTest in place
 * of the program's detectors. Most of its detection methods answer with an empty list, null or
 * false. detectObjects is the path the tool and the panel reach: it copies the preferences and the
 * method it was given into the static fields lastRun and lastMethod. It then writes the two areas
 * built by coverages() as an OVF file into the result folder named by the preferences. The tests
 * clear lastRun before each run and read both fields after it.
 */
package com.torvibex.app.ext.image_coverage;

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
 * The image coverage detector as the detection part registers one: two editable "automated"
 * parameters and the run, which records what it was given and writes two covered areas into the
 * result folder.
 */
public final class CoverageFinder implements FeatureDetector {

    /** The preferences and the method of the last run. */
    public static volatile Map<String, Object> lastRun;
    /**
     * Set together with lastRun on every detectObjects call. The tests reset only lastRun, so this
     * keeps the previous method until the next run.
     */
    public static volatile String lastMethod;

    public String getName() { return "Image Coverage Detection"; }
    public String getFeatureName() { return "Image Coverage"; }
    public String getFeaturesName() { return "Image Coverages"; }
    /**
     * This constant is the one feature type for which canDetectFeatures answers true.
     */
    public String getFeatureType() { return DetectorManager.FEATURETYPE_IMAGE_COVERAGE; }

    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        return getDetectionPropertyList();
    }

    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // Both parameters carry "automated" as their first argument, the method the tests expect
        // detectObjects to receive. The defaults are 30.0 m and 1.0 m2; a run with no template
        // value for coverage.max_distance reaches the detector with 30.0.
        return new DetectionPropertyDefinition[] {
                new DetectionPropertyDefinition("automated", "algorithm", "coverage.max_distance", "7", 30.0, "m", true),
                new DetectionPropertyDefinition("automated", "filtering", "coverage.min_area", "7", 1.0, "m2", true),
        };
    }

    public AttributeDefinition[] getAttributeDefinitionList(int spatialType) { return new AttributeDefinition[0]; }

    /**
     * The detect method is ignored, so any method for the image coverage type is accepted. A null
     * feature type gives false, because equals(null) is false.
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
        // The preferences are copied into a sorted TreeMap, so later changes the caller makes to
        // its map do not show in lastRun. A null map or a null key makes this copy throw.
        lastRun = new TreeMap<>(preferences);
        lastMethod = detectMethod;
        /* Two covered areas found. */
        /* The tool gives the result folder as a file, the panel as a path. */
        File target = new File(String.valueOf(preferences.get("detectedFeatures.results_target_dirpath")), "detected_features.ovf");
        // String.valueOf accepts either a File or a String for the folder. A missing key turns
        // into the text "null" as the folder name.
        try {
            OVFFile.writeFile(target.getPath(), 1, false, false, false, new Model[] {coverages()});
        } catch (Exception e) {
            // Any failure while writing is reported as false rather than thrown to the caller.
            return false;
        }
        return true;
    }

    /** Two covered areas. */
    public static Model coverages() {
        // The model is defined as 3D with area objects, which matches the 3D coordinates and
        // SpatialArea paths added below.
        Model coverages = Model.create(new ModelDefinition(1, "Coverages", CoordinateModel.CM_3D, 6, ModelDefinition.AREA));
        // Runs for i = 1 and 2, giving exactly two objects whose ids are 1 and 2.
        for (int i = 1; i <= 2; i++) {
            SPath path = new SPath(CoordinateModel.CM_3D);
            // For i = 1 the corners are (10,0,0), (15,0,0) and (15,5,0). For i = 2 they are
            // (20,0,0), (25,0,0) and (25,5,0). The result is two triangles with 5 m legs that do
            // not overlap.
            path.addPart(SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(i * 10, 0, 0), new Coord3dDouble(i * 10 + 5, 0, 0),
                    new Coord3dDouble(i * 10 + 5, 5, 0)}, true));
            // Each area object takes i as its id and has no attributes.
            coverages.addObject(new SpatialInformationObject(i, new SpatialArea(path), new AttributeSet[0]), true);
        }
        return coverages;
    }

    public boolean createSelectionFile(I_DataSet dataSet, File file, SpatialBox spatialBox, ViewDefinition viewDefinition,
            Map<String, Object> variables, ProgressMonitor progress) {
        // No selection file is produced.
        return false;
    }

    public boolean clearGround(File pointCloudLas, File currentObjects, ViewDefinition viewDefinition,
            Map<String, Object> variables, ProgressMonitor progress) {
        // Ground clearing is not done; the method only reports false.
        return false;
    }
}
