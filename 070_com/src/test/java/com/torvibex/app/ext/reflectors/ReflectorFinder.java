package com.torvibex.app.ext.reflectors;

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
 * The reflector detector as the detection part registers one: an editable parameter for each method
 * (automated candidates along a path, semi-automated at seed points) and the run, which records
 * what it was given, answers with a message and writes two reflectors into the result folder.
 */
public final class ReflectorFinder implements FeatureDetector {

    /** The preferences and the method of the last run. */
    public static volatile Map<String, Object> lastRun;
    /**
     * Holds the method name given to the last detectObjects call and is null until the first run;
     * a test sets lastRun back to null to check that no run happened since.
     */
    public static volatile String lastMethod;

    public String getName() { return "Reflector Detection"; }
    public String getFeatureName() { return "Reflector"; }
    public String getFeaturesName() { return "Reflectors"; }
    public String getFeatureType() { return DetectorManager.FEATURETYPE_REFLECTOR; }

    /**
     * The preference panel is offered the same two definitions that detection uses.
     */
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        return getDetectionPropertyList();
    }

    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // The first argument is the method each parameter belongs to, which is how the detector
        // model splits them by method; the test reads the search radius back from the saved
        // parameters as 2.0, the value given here.
        return new DetectionPropertyDefinition[] {
                new DetectionPropertyDefinition("automated", "algorithm", "reflector.min_intensity", "7", 0.8, "", true),
                new DetectionPropertyDefinition("semi_automated", "algorithm", "reflector.search_radius", "7", 2.0, "m", true),
        };
    }

    /**
     * No attributes are declared for any spatial type, so the written reflectors carry no
     * attribute sets.
     */
    public AttributeDefinition[] getAttributeDefinitionList(int spatialType) { return new AttributeDefinition[0]; }

    /**
     * Only the feature type is compared, so both the automated and the semi-automated method are
     * accepted.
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
        // A sorted copy is kept, so later changes by the caller to its own map do not alter what
        // the test reads; a TreeMap would throw on a null key.
        lastRun = new TreeMap<>(preferences);
        lastMethod = detectMethod;
        // This text is what the test later finds in the test folder's test.ini.
        variables.put("message", "2 reflectors found");
        /* Two reflectors found. */
        File target = new File((String) preferences.get("detectedFeatures.results_target_dirpath"), "detected_features.ovf");
        try {
            // If the preferences hold no results folder, the File constructor treats the null
            // parent as absent and the file name resolves against the working directory. Any
            // failure to write is reported only through the false return, not as an exception.
            OVFFile.writeFile(target.getPath(), 1, false, false, false, new Model[] {reflectors()});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /** Two reflectors, as points. */
    public static Model reflectors() {
        // One point model in the 3D coordinate model. Each run builds it anew, so repeated runs
        // write the same two objects.
        Model reflectors = Model.create(new ModelDefinition(1, "Reflectors", CoordinateModel.CM_3D, 1, ModelDefinition.POINT));
        for (int i = 1; i <= 2; i++) {
            // For i = 1 and 2 this gives (10, 2, 1) and (20, 2, 1); the test coordinate used later
            // is the first of these.
            SpatialPoint reflector = new SpatialPoint(CoordinateModel.CM_3D, new Coordinate[] {new Coord3dDouble(i * 10, 2, 1)});
            // Object ids follow the loop counter, 1 and 2, with an empty attribute set array.
            reflectors.addObject(new SpatialInformationObject(i, reflector, new AttributeSet[0]), true);
        }
        return reflectors;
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
