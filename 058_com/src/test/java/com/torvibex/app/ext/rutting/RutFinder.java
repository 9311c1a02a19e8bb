/*
 * Acts as a rutting detector for the detector manager. It offers two editable parameters with
 * defaults and accepts only the rutting feature type. On detectObjects it does not analyse the
 * data sets; instead it records the preferences and method it received in two static fields and
 * writes a fixed model of two ruts as rutting.ovf into the results folder named in the
 * preferences. The test reads those fields after a run to see what the analysis passed on, and
 * reads the written ruts back through the rutting project. The feature-level detection, selection
 * and ground methods return empty lists, null or false.
 */
package com.torvibex.app.ext.rutting;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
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
 * The rutting detector as the detection part registers one: two editable parameters and the run,
 * which records what it was given and writes two ruts (id, area, angles) as the results file.
 */
public final class RutFinder implements FeatureDetector {

    /** The preferences and the method of the last run. */
    public static volatile Map<String, Object> lastRun;
    /**
     * Both fields are static and volatile so the test can read what the last detectObjects call
     * received; they keep their values until the next run or until a caller resets them, as the
     * test does with lastRun.
     */
    public static volatile String lastMethod;

    public String getName() { return "Rutting Detection"; }
    public String getFeatureName() { return "Rut"; }
    public String getFeaturesName() { return "Ruts"; }
    /**
     * canDetectFeatures compares against this value, so only requests for the rutting feature type
     * are accepted.
     */
    public String getFeatureType() { return DetectorManager.FEATURETYPE_RUTTING; }

    /**
     * The preference panel shows the same two parameters as the detector list; each call builds
     * new definition objects.
     */
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        return getDetectionPropertyList();
    }

    /**
     * The defaults are 0.02 m for rutting.min_depth and 0.5 m2 for rutting.min_area; the rutting
     * project saves them as its parameters and passes them back in the preferences, where the test
     * finds 0.02 and 0.5.
     */
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return new DetectionPropertyDefinition[] {
                new DetectionPropertyDefinition("rutting", "algorithm", "rutting.min_depth", "7", 0.02, "m", true),
                new DetectionPropertyDefinition("rutting", "filtering", "rutting.min_area", "7", 0.5, "m2", true),
        };
    }

    /**
     * No attribute definitions are offered for any spatial type.
     */
    public AttributeDefinition[] getAttributeDefinitionList(int spatialType) { return new AttributeDefinition[0]; }

    public boolean canDetectFeatures(String featureType, String detectMethod) {
        // detectMethod is ignored; only the feature type decides.
        return getFeatureType().equals(featureType);
    }

    public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectMethod, ArrayList<I_DataSet> dataSets,
            Object spatial, String featureName, Map<String, Object> preferences, Map<String, Object> variables,
            ProgressMonitor progress) {
        // Returns an empty list; this detector produces results only through detectObjects and the
        // file it writes.
        return new ArrayList<>();
    }

    public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataSet, Object objects, String featureName,
            Map<String, Object> preferences, Map<String, Object> variables, ProgressMonitor progress) {
        return new ArrayList<>();
    }

    public String getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
            ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        // No intermediate results text is given.
        return null;
    }

    public boolean displayProgressbar() { return true; }

    public ArrayList<AttachmentObject> getAttachments(File file) { return new ArrayList<>(); }

    public boolean detectObjects(String detectionType, String detectMethod, ArrayList<I_DataSet> dataSets,
            Map<String, Object> preferences, Map<String, Object> variables, ProgressMonitor progress) {
        // Copies the preferences into a sorted map, so later changes by the caller do not alter
        // what the test inspects; a null key in the preferences would make the TreeMap copy throw.
        lastRun = new TreeMap<>(preferences);
        lastMethod = detectMethod;
        /* Two ruts found. */
        File target = new File((String) preferences.get("detectedFeatures.results_target_dirpath"), "rutting.ovf");
        // With no entry for detectedFeatures.results_target_dirpath the parent is null, and File
        // then resolves rutting.ovf on its own, relative to the working directory.
        try {
            OVFFile.writeFile(target.getPath(), 1, false, false, false, new Model[] {ruts()});
        } catch (Exception e) {
            // Any failure while writing is reported as false, so the caller sees a failed
            // detection.
            return false;
        }
        return true;
    }

    /** Two ruts, as points with their id, area and angles. */
    public static Model ruts() {
        // Declares four attributes in the order id, area, minimum angle, maximum angle; the value
        // rows below must keep that order.
        AttributeSetDefinition set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        set.add(new AttributeDefinition(FeatureAttributes.ID_ATTRIBUTE.getName(), null, 8, null));
        set.add(new AttributeDefinition(FeatureAttributes.AREA_ATTRIBUTE.getName(), null, 7, null));
        set.add(new AttributeDefinition(FeatureAttributes.RUTTING_ANGLE_MINIMUM_ATTRIBUTE.getName(), null, 7, null));
        set.add(new AttributeDefinition(FeatureAttributes.RUTTING_ANGLE_MAXIMUM_ATTRIBUTE.getName(), null, 7, null));
        // Each rut is stored as a single 3D point.
        ModelDefinition definition = new ModelDefinition(1, "Ruts", CoordinateModel.CM_3D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(set);
        Model ruts = Model.create(definition);
        // Each row is id, area, minimum angle, maximum angle: the first rut has id "007", area
        // 1.25 and angles 2.5 and 6.0, and the results table shows it as 7; the second has id
        // "012" and shows as 12.
        Object[][] values = {{"007", 1.25, 2.5, 6.0}, {"012", 0.75, 1.0, 3.5}};
        for (int i = 0; i < values.length; i++) {
            // Points sit at x = 10 + i, y = 5, z = 0, so at (10,5,0) and (11,5,0); object numbers
            // are i + 1, giving 1 and 2.
            SpatialPoint rut = new SpatialPoint(CoordinateModel.CM_3D, new Coordinate[] {new Coord3dDouble(10 + i, 5, 0)});
            ruts.addObject(new SpatialInformationObject(i + 1, rut, new AttributeSet[] {new AttributeSet(1, 1, values[i])}), true);
        }
        return ruts;
    }

    public boolean createSelectionFile(I_DataSet dataSet, File file, SpatialBox spatialBox, ViewDefinition viewDefinition,
            Map<String, Object> variables, ProgressMonitor progress) {
        // No selection file is made; false is returned for any input, and clearGround below does
        // the same.
        return false;
    }

    public boolean clearGround(File pointCloudLas, File currentObjects, ViewDefinition viewDefinition,
            Map<String, Object> variables, ProgressMonitor progress) {
        return false;
    }
}
