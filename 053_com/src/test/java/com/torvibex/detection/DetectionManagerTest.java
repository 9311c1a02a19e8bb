/*
 * Exercises the static DetectionManager: each addDetectedFeatures call for a feature type becomes
 * a new numbered group, listeners hear a change and then a show for it, and removing features or
 * groups changes what getDetectedGroups returns. The manager and the driver and setting registries
 * are static, so each test undoes what it registers.
 */
package com.torvibex.detection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The features detected by the detectors, stored in groups (one group a detection run) and shown
 * to the listeners.
 */
class DetectionManagerTest {

    @TempDir
    Path dir;

    @BeforeEach
    void setUp() {
        // Maps the <USERDATAPATH> placeholder to this test's temporary directory; tearDown clears
        // the mapping after each test so it does not outlive the directory.
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        // The OVF driver is added for each test and removed in tearDown, so this class does not
        // leave it registered.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
    }

    @AfterEach
    void tearDown() {
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        Settings.clearMetaMapping("<USERDATAPATH>");
    }

    /* A pole found by a detector, at a longitude and latitude. */
    private static DetectedFeature pole(long id, double lon, double lat) {
        // One 3D point model whose only attribute set is the detection attribute set; its
        // "Attributes" set is looked up below to build each feature's attributes.
        ModelDefinition model = ModelDefinition.create(1, "Model", CoordinateModel.CM_3D, 1, ModelDefinition.POINT,
                new AttributeSetDefinition[]{DetectionAttributes.getAttributeSetDefinition()});
        SpatialInformationObject object = SpatialInformationObject.create(id,
                SpatialPoint.create(CoordinateModel.CM_3D, CoordinateModel.CM_3D.createXYZ(lon, lat, 2)),
                AttributeSet.create(model.findAttributeSet("Attributes"), 0L, new Object[]{"<DETECTOR/>"}, true));
        TreeMap<String, Object> properties = new TreeMap<String, Object>();
        // Every feature carries group id 1 here, yet the second addDetectedFeatures call is stored
        // as group 2, so group ids are given by the manager per call.
        properties.put("detector.group_id", 1);
        // Features are made in CRS 4326 with longitude and latitude, while the group reports 3395,
        // as asserted below.
        return new DetectedFeature(model, "4326", object, properties, 90.0);
    }

    @Test
    void storesEachDetectionAsAGroup() {
        final ArrayList<String> events = new ArrayList<String>();
        DetectionListener listener = new DetectionListener() {
            public void changeDetectedFeatures(String featureType) {
                events.add("changed " + featureType);
            }

            public void showDetectedGroup(String featureType, int groupId) {
                events.add("show " + featureType + " " + groupId);
            }
        };
        // The manager keeps its listeners statically, so the finally block removes this one;
        // otherwise it would keep collecting events from later tests.
        DetectionManager.addDetectionListener(listener);
        try {
            ArrayList<DetectedFeature> first = new ArrayList<DetectedFeature>();
            first.add(pole(1, 5.1, 52.1));
            first.add(pole(2, 5.2, 52.1));
            DetectionManager.addDetectedFeatures("pole", first, null);
            ArrayList<DetectedFeature> second = new ArrayList<DetectedFeature>();
            second.add(pole(1, 5.3, 52.2));
            DetectionManager.addDetectedFeatures("pole", second, null);

            ArrayList<DetectedGroup> groups = DetectionManager.getDetectedGroups("pole");
            // Two calls give two groups, numbered 1 and 2 in call order, each holding only its own
            // call's features; feature id 1 is in both without clashing.
            assertEquals(2, groups.size());
            assertEquals(1, groups.get(0).getGroupId());
            assertEquals(2, groups.get(0).getObjects().size());
            assertEquals(2, groups.get(1).getGroupId());
            assertEquals(1, groups.get(1).getObjects().size());
            assertTrue(groups.get(0).isPointModel());
            assertEquals("3395", groups.get(0).getCRS());
            // Each add fires a change for the type followed by a show of the new group id.
            assertEquals("[changed pole, show pole 1, changed pole, show pole 2]", events.toString());

            /* Removing a group leaves the other one. */
            DetectionManager.removeDetectedGroup("pole", groups.get(0));
            groups = DetectionManager.getDetectedGroups("pole");
            assertEquals(1, groups.size());
            // The remaining group keeps id 2; ids are not renumbered after a removal.
            assertEquals(2, groups.get(0).getGroupId());
        } finally {
            DetectionManager.removeDetectionListener(listener);
        }
    }

    @Test
    void removingAFeatureKeepsTheDirectoryOfItsGroupUntilTheGroupIsEmpty() {
        /* The selection of the next detection is saved in its group's directory. */
        File groupDir = new File(DetectionManager.getNextSelectionFileLocation("sign")).getParentFile();
        ArrayList<DetectedFeature> features = new ArrayList<DetectedFeature>();
        features.add(pole(1, 5.1, 52.1));
        features.add(pole(2, 5.2, 52.1));
        DetectionManager.addDetectedFeatures("sign", features, null);
        DetectedGroup group = DetectionManager.getDetectedGroups("sign").get(0);
        // The directory reserved for the next selection is named after the group id that the
        // following add then receives.
        assertEquals(groupDir.getName(), "" + group.getGroupId());

        DetectionManager.removeDetectedFeature("sign", group, group.getObjects().get(0));
        // Removing one of two features leaves the group and its directory in place.
        assertTrue(groupDir.isDirectory());
        assertEquals(1, DetectionManager.getDetectedGroups("sign").get(0).getObjects().size());

        DetectionManager.removeDetectedFeature("sign", group, group.getObjects().get(1));
        // Removing the last feature empties the group, and its directory is deleted with it.
        assertFalse(groupDir.exists());
    }
}
