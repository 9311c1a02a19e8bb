/*
 * Records the preferences of each run in lastRun and writes fixed cross-section results as OVF
 * datasets into the results directory named in those preferences. Feature detection always answers
 * an empty list, and the selection and ground methods answer false. When asked, detectObjects
 * builds two section polygons into sections.ovf, and one profile.ovf per section through
 * profile(). Every dataset goes through write(), which writes the OVF file and then its resource
 * descriptor with CRS. Any exception while writing makes detectObjects return false.
 */
package com.torvibex.app.ext.cross_sections;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.multiset.publics.MultisetReadSimplified;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.detection.util.cross_section.SectionUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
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
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The cross section detector as the detection part registers one: two editable "automated"
 * parameters and the run, which records what it was given and, as asked, writes the sections
 * along the path (two 10 m wide strips across it, 5 m apart) or the profile points of each
 * section (a ditch 1 m deep).
 */
public final class SectionFinder implements FeatureDetector {

    /** The CRS of the point cloud and of the results. */
    public static final String CRS = "32631";

    /** The preferences of the last run. */
    public static volatile Map<String, Object> lastRun;

    public String getName() { return "Cross Section Detection"; }
    public String getFeatureName() { return "Cross Section"; }
    public String getFeaturesName() { return "Cross Sections"; }
    public String getFeatureType() { return DetectorManager.FEATURETYPE_CROSS_SECTION; }

    /**
     * The preference panel gets the same two definitions as the detection run.
     */
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        return getDetectionPropertyList();
    }

    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // A new array is built on each call, so changing the returned array does not affect later
        // calls.
        return new DetectionPropertyDefinition[] {
                new DetectionPropertyDefinition("automated", "algorithm", "cross_sections_detector.min_points", "4", 10, "", true),
                new DetectionPropertyDefinition("automated", "filtering", "cross_sections_detector.smoothing", "7", 0.2, "m", true),
        };
    }

    public AttributeDefinition[] getAttributeDefinitionList(int spatialType) { return new AttributeDefinition[0]; }

    public boolean canDetectFeatures(String featureType, String detectMethod) {
        // Only the feature type is compared and detectMethod is ignored; a null featureType gives
        // false.
        return getFeatureType().equals(featureType);
    }

    public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectMethod, ArrayList<I_DataSet> dataSets,
            Object spatial, String featureName, Map<String, Object> preferences, Map<String, Object> variables,
            ProgressMonitor progress) {
        // No features are ever detected here; results come only from detectObjects.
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
        // The copy is taken before the try block, so lastRun holds the preferences even when
        // writing fails. A TreeMap with natural ordering throws on a null key, and that exception
        // leaves this method instead of giving false.
        lastRun = new TreeMap<>(preferences);
        // This line is also outside the try block: a missing results directory key yields a null
        // path, and new File(null) throws NullPointerException to the caller.
        File analyze = new File((String) preferences.get("detectedFeatures.results_target_dirpath"));
        try {
            // Only the exact string "true" matches; a Boolean.TRUE value or "TRUE" leaves the
            // sections unwritten.
            if ("true".equals(preferences.get("cross_sections_detector.create_sections"))) {
                /* Two sections across the path (along x at y = 5700000), at x + 5 and x + 10. */
                ModelDefinition definition = SectionUtils.getModelDefinitionSections();
                Model sections = Model.create(definition);
                for (int number = 1; number <= 2; number++) {
                    // Section 1 lies at x = 600005 and section 2 at x = 600010.
                    double x = 600000 + 5 * number;
                    SPath area = new SPath(CoordinateModel.CM_3D);
                    /* The first side is the width of the section (across the path), the second its thickness. */
                    area.addPart(SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(x + 0.25, 5700005, 0),
                            new Coord3dDouble(x + 0.25, 5699995, 0), new Coord3dDouble(x - 0.25, 5699995, 0),
                            new Coord3dDouble(x - 0.25, 5700005, 0)}, true));
                    // The loop counter becomes the section number, which the profile file paths
                    // below reuse.
                    sections.addObject(SectionUtils.getSpatialInformationObjectSections(definition, number, area, null, null), true);
                }
                // The file is written once, after both polygons are in the model.
                write(MultisetReadSimplified.getProjectVectorFile(analyze, "sections.ovf"), sections);
            }
            if ("true".equals(preferences.get("cross_sections_detector.detect_profiles"))) {
                for (int number = 1; number <= 2; number++) {
                    // The x passed here equals the section's x above, so profile n lies on section
                    // n; each profile gets its own subfile for that section number.
                    write(MultisetReadSimplified.getProjectSubFile(analyze, "sections", number, "profile.ovf"), profile(600000 + 5 * number));
                }
            }
        } catch (Exception e) {
            // Files written before the failure stay on disk.
            return false;
        }
        return true;
    }

    /** Points across the path at x: 4 m left at height 10, on the path at 9, 4 m right at 10. */
    public static Model profile(double x) {
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        set.add(new AttributeDefinition("created_user", null, 8, null));
        set.add(new AttributeDefinition("created_date", null, 8, null));
        ModelDefinition definition = new ModelDefinition(1, "Profile", CoordinateModel.CM_3D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(set);
        Model profile = Model.create(definition);
        // Each pair is a y offset from 5700000 and a height: for x = 600005 this gives (600005,
        // 5700004, 10), (600005, 5700000, 9) and (600005, 5699996, 10).
        double[][] points = {{4, 10}, {0, 9}, {-4, 10}};
        for (int i = 0; i < points.length; i++) {
            SpatialPoint point = new SpatialPoint(CoordinateModel.CM_3D, new Coordinate[] {new Coord3dDouble(x, 5700000 + points[i][0], points[i][1])});
            // Object ids run from 1 to 3 in the order of the points; the two values fill
            // created_user and created_date in the order the set defines them.
            profile.addObject(new SpatialInformationObject(i + 1, point,
                    new AttributeSet[] {new AttributeSet(1, 1, new Object[] {"surveyor", "2024-05-01"})}), true);
        }
        return profile;
    }

    /** Write a dataset with the CRS of the point cloud. */
    static void write(File file, Model model) throws Exception {
        // The parent directories are created first so the OVF file can be written in a new
        // subfolder; directories that already exist are left as they are.
        file.getParentFile().mkdirs();
        Model[] models = {model};
        OVFFile.writeFile(file.getPath(), 1, false, false, false, models);
        DataSetDescription description = new DataSetDescription(file.getPath());
        // Every written dataset is given the same CRS.
        description.setCRS(CRS);
        // The descriptor is written after the OVF file, at the same path, with the definitions
        // taken from the written models.
        ResourceDescriptor.writeFile(file.getPath(), description, Model.getDefinitions(models));
    }

    public boolean createSelectionFile(I_DataSet dataSet, File file, SpatialBox spatialBox, ViewDefinition viewDefinition,
            Map<String, Object> variables, ProgressMonitor progress) {
        // No selection file is ever made.
        return false;
    }

    public boolean clearGround(File pointCloudLas, File currentObjects, ViewDefinition viewDefinition,
            Map<String, Object> variables, ProgressMonitor progress) {
        return false;
    }
}
