/*
 * Acts as the road clearance detector that DetectorManager holds during the tests. The checker's
 * analysis calls detectObjects. That method copies its inputs and datasets into static fields and
 * writes one fixed clearance point into the results directory it is given. The property list
 * declares one parameter for the "clearance" method, and canDetectFeatures accepts only that
 * method with the road clearance feature type. The other detection, selection and ground methods
 * return null or false. Each run overwrites the static fields, so a caller clears lastRun to learn
 * whether a run happened.
 */
package com.torvibex.app.ext.clearance_checker;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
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
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The road clearance detector as the detection part registers one: it records its inputs and
 * writes the main results dataset, one point a clearance (4.2 m above ground at z 1).
 */
public final class TestClearanceDetector implements FeatureDetector {

    /** The inputs and datasets of the last run. */
    public static volatile Map<String, Object> lastRun;
    /**
     * Volatile, so a write from whichever thread runs detection is visible to the test that reads
     * it.
     */
    public static volatile ArrayList<I_DataSet> lastDataSets;

    /**
     * This name is the label the test expects from the project's detector.
     */
    public String getName() { return "Road Clearance Detector"; }
    public String getFeatureName() { return "Road Clearance"; }
    public String getFeaturesName() { return "Road Clearances"; }
    public String getFeatureType() { return DetectorManager.FEATURETYPE_ROAD_CLEARANCE; }
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() { return null; }

    /**
     * Declares road_clearance.minimum_height for the "clearance" method in metres. The test passes
     * a value under this key and checks that it arrives unchanged.
     */
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return new DetectionPropertyDefinition[] {
                new DetectionPropertyDefinition("clearance", "algorithm", "road_clearance.minimum_height", "7", 4.5, "m", true),
        };
    }

    public AttributeDefinition[] getAttributeDefinitionList(int spatialType) { return null; }

    public boolean canDetectFeatures(String featureType, String detectMethod) {
        // Both parts must match: the road clearance feature type and the "clearance" method. Any
        // other pair is refused.
        return getFeatureType().equals(featureType) && "clearance".equals(detectMethod);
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
        // The inputs are copied, so later changes to the caller's map or list cannot alter what
        // the test reads.
        lastRun = new TreeMap<>(inputs);
        lastDataSets = new ArrayList<>(dataSets);
        /* The main results: one clearance point with its id, clearance and ground height. */
        File target = new File((String) inputs.get(DetectionParameters.RESULTS_TARGET_DIRPATH), "detected_features.ovf");
        // The attributes are id, clearance and ground height, in the order the values below
        // follow.
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        set.add(FeatureAttributes.ID_ATTRIBUTE);
        set.add(FeatureAttributes.CLEARANCE_Z_ATTRIBUTE);
        set.add(FeatureAttributes.GROUND_Z_ATTRIBUTE);
        ModelDefinition definition = new ModelDefinition(1, "Road Clearances", CoordinateModel.CM_3D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(set);
        Model model = Model.create(definition);
        // The point is at z 5.2 with id 7, clearance 4.2 and ground 1.0, so 1.0 + 4.2 = 5.2. The
        // ground column of the results table shows 5.2 - 4.2 = 1.00.
        model.addObject(new SpatialInformationObject(1, SpatialPoint.create(CoordinateModel.CM_3D, CoordinateModel.CM_3D.createXYZ(5, 5, 5.2)),
                new AttributeSet[] {new AttributeSet(1, 1, new Object[] {Integer.valueOf(7), Double.valueOf(4.2), Double.valueOf(1.0)})}), true);
        MemoryDataSet dataSet = new MemoryDataSet(new DataSetDescription(target.getName()), DataSetPermissions.NO_EDITING, new Model[] {model}, null);
        // The CRS is set on both the dataset and the written file, which is why the read-back
        // result reports ClearanceCheckerTest.CRS.
        dataSet.getDataSetDescription().setCRS(ClearanceCheckerTest.CRS);
        OrbitClientFactory.writeDataSet(target.getPath(), dataSet);
        DataSetCRS.setResourceCRS(target.getPath(), ClearanceCheckerTest.CRS);
        // Reports success to the caller; the refused analyses in the tests never reach this
        // method.
        return true;
    }

    public boolean createSelectionFile(I_DataSet dataSet, File file, SpatialBox spatialBox, ViewDefinition viewDefinition, Map<String, Object> variables,
            ProgressMonitor progress) {
        // No selection files are made; the method reports false.
        return false;
    }

    public boolean clearGround(File pointCloudLas, File currentObjects, ViewDefinition viewDefinition, Map<String, Object> variables,
            ProgressMonitor progress) {
        // Ground clearing is not done either, and also reports false.
        return false;
    }
}
