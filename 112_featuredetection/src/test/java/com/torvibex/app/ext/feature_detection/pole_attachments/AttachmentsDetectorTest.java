/*
 * Builds a pole scene of a ground grid, a pole cylinder at (5, 5), a horizontal arm at z=6 running
 * from x=5.3 to 6.5 in two rows, and in the first test a box of points at x=4.6 between z=2 and
 * 2.5. detectFeatures gets a seed point near the pole in CRS coordinates. It returns the features,
 * puts the foot and top into the response map and writes results into the target folder, which
 * getAttachments reads back. The second test runs one detector instance twice on the same pole,
 * and the third passes an empty layer list.
 */
package com.torvibex.app.ext.feature_detection.pole_attachments;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.system.client.I_DataSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The pole attachments job: at a pole (8 m, with a lamp arm at 6 m and a box at 2 m) the pole
 * and its two attachments are found, the pole's foot and top are returned, and the results are
 * written to the target folder.
 */
class AttachmentsDetectorTest {

    @Test
    void aPoleWithItsAttachments(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        Points points = new Points().grid(0, 0, 10, 10, 0.25, 0.0, 2).cylinder(5, 5, 0.1, 0.0, 8, 0.1, 5);
        // The arm: two rows of points at y=5 and y=5.05, stepping 0.05 in x at height 6.
        for (double x = 5.3; x <= 6.5; x += 0.05)
            points.add(x, 5, 6.0, 5).add(x, 5.05, 6.0, 5);
        // The box: points at x=4.6 stepping 0.1 in z from 2 and in y from 4.8, on the opposite
        // side of the pole from the arm.
        for (double z = 2; z <= 2.5; z += 0.1)
            for (double y = 4.8; y <= 5.2; y += 0.1)
                points.add(4.6, y, z, 5);
        String opc = TestClouds.writeOpc(new File(dir, "pole.opc"), points);
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(opc));
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(ParamsDefinition.TARGET_DIRPATH, dir.getPath());
        // The pole radius is given as a string.
        parameters.put(ParamsDefinition.POLE_RADIUS, "0.2");
        TreeMap<String, Object> response = new TreeMap<String, Object>();

        // The seed lies just off the pole's centre, at (5.2, 5.1), 1 m up.
        List<DetectedFeature> features = new AttachmentsDetector().detectFeatures("pole_attachment", "semi_automated", dataSets,
                new Coord3dDouble(TestClouds.X0 + 5.2, TestClouds.Y0 + 5.1, 1.0), TestClouds.CRS, parameters, response, null);
        /* The pole and its two attachments. */
        assertEquals(3, features.size());
        CRSCoordinate top = (CRSCoordinate) response.get("top_coordinate");
        CRSCoordinate bottom = (CRSCoordinate) response.get("bottom_coordinate");
        // The top and foot must lie 8 m apart in height, the pole's length, within 0.1.
        assertEquals(8.0, top.getCoordinate().getZ() - bottom.getCoordinate().getZ(), 0.1);
        assertTrue(new File(dir, "poles.ovf").exists());
        // Reading the target folder back gives the arm and the box.
        assertEquals(2, new AttachmentsDetector().getAttachments(dir).size());
    }

    @Test
    void aSecondDetectionReturnsOnlyItsOwnPole(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        Points points = new Points().grid(0, 0, 10, 10, 0.25, 0.0, 2).cylinder(5, 5, 0.1, 0.0, 8, 0.1, 5);
        for (double x = 5.3; x <= 6.5; x += 0.05)
            points.add(x, 5, 6.0, 5).add(x, 5.05, 6.0, 5);
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "pole.opc"), points)));
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        // No target folder is set in this test.
        parameters.put(ParamsDefinition.POLE_RADIUS, "0.2");
        Coord3dDouble atPole = new Coord3dDouble(TestClouds.X0 + 5.2, TestClouds.Y0 + 5.1, 1.0);

        AttachmentsDetector detector = new AttachmentsDetector();
        // Without the box, the first run finds the pole and its arm.
        int first = detector.detectFeatures("pole_attachment", "semi_automated", dataSets, atPole, TestClouds.CRS, parameters,
                new TreeMap<String, Object>(), null).size();
        /* The pole and its arm. */
        assertEquals(2, first);
        /* The same pole measured again with the same detector: the pole and its arm, once. */
        assertEquals(first, detector.detectFeatures("pole_attachment", "semi_automated", dataSets, atPole, TestClouds.CRS, parameters,
                new TreeMap<String, Object>(), null).size());
    }

    @Test
    void noDataSetIsReported() throws Exception {
        // An empty layer list and a null seed give null.
        assertNull(new AttachmentsDetector().detectFeatures("pole_attachment", "semi_automated", new ArrayList<I_DataSet>(), null, TestClouds.CRS,
                new TreeMap<String, Object>(), null, null));
    }
}
