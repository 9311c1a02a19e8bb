/*
 * Runs GroundDetector.clearGround on the cloud built by street() and reads the written selection
 * back with TestClouds.readPoints against the same cloud. The parameter map decides what is
 * selected. With KEEP_GROUND the ground points are kept; without it, the points above them.
 * Further keys divide the work into sections or restrict the classes considered.
 */
package com.torvibex.app.ext.feature_detection.ground;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ground detector's job: clear the ground of a point cloud (a flat street with a pole and a
 * box standing on it) into a selection file of the ground points or of the points above them.
 */
class GroundDetectorTest {

    /**
     * The ground grid spans 20 x 20 m at 0.5 m, which the tests count as 41 x 41 points (20 / 0.5
     * + 1 per side). The cylinder and the raised box grid stand above it.
     */
    private static Points street() {
        return new Points().grid(0, 0, 20, 20, 0.5, 0.0, 2)
                .cylinder(10, 10, 0.15, 0.5, 6, 0.25, 5)
                .grid(3, 3, 5, 5, 0.25, 1.5, 6);
    }

    @Test
    void groundAndAboveGroundAreSelected(@TempDir File dir) throws Exception {
        String opc = TestClouds.writeOpc(new File(dir, "street.opc"), street());
        // Reading with no selection path gives every point of the cloud, the total that the
        // above-ground count is checked against.
        int total = TestClouds.readPoints(opc, null).size();

        Map<String, Object> keep = new HashMap<String, Object>();
        keep.put(ParamsDefinition.KEEP_GROUND, true);
        File ground = new File(dir, "ground.ops");
        assertTrue(new GroundDetector().clearGround(new File(opc), ground, null, keep, null));
        List<double[]> groundPoints = TestClouds.readPoints(opc, ground.getPath());
        assertEquals(41 * 41, groundPoints.size());
        for (double[] p : groundPoints)
            assertEquals(0.0, p[2], 1e-6);

        File above = new File(dir, "above.ops");
        assertTrue(new GroundDetector().clearGround(new File(opc), above, null, new HashMap<String, Object>(), null));
        List<double[]> abovePoints = TestClouds.readPoints(opc, above.getPath());
        // The ground and above-ground selections must add up to the whole cloud.
        assertEquals(total - 41 * 41, abovePoints.size());
        for (double[] p : abovePoints)
            assertTrue(p[2] > 0.4);
    }

    @Test
    void groundIsSelectedSectionBySection(@TempDir File dir) throws Exception {
        String opc = TestClouds.writeOpc(new File(dir, "street.opc"), street());
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(ParamsDefinition.KEEP_GROUND, true);
        parameters.put(ParamsDefinition.ADVANCED_SETTINGS, true);
        parameters.put(ParamsDefinition.DIVIDE_INTO_SECTIONS, true);
        /* A 20 x 20 m street in sections of 15 m: two by two sections, the last ones partly empty. */
        parameters.put(ParamsDefinition.SECTION_SIZE, 15.0);
        File ground = new File(dir, "ground.ops");
        // Working section by section must give the same ground as the single pass in the first
        // test.
        assertTrue(new GroundDetector().clearGround(new File(opc), ground, null, parameters, null));
        List<double[]> groundPoints = TestClouds.readPoints(opc, ground.getPath());
        assertEquals(41 * 41, groundPoints.size());
        for (double[] p : groundPoints)
            assertEquals(0.0, p[2], 1e-6);
    }

    @Test
    void classesLeftOutAreNeverGround(@TempDir File dir) throws Exception {
        String opc = TestClouds.writeOpc(new File(dir, "street.opc"), street());
        Map<String, Object> parameters = new HashMap<String, Object>();
        // KEEP_GROUND is passed as a String here, not as the Boolean the other tests use.
        parameters.put(ParamsDefinition.KEEP_GROUND, "true");
        // The list names 5 and 6, the last arguments given to the cylinder and the box in
        // street(), and not the 2 of the ground grid.
        parameters.put(ParamsDefinition.CLASSIFICATION_INCLUDE, "5,6");
        File ground = new File(dir, "ground.ops");
        new GroundDetector().clearGround(new File(opc), ground, null, parameters, null);
        // Passes both when no selection file is written and when it is empty. The return value of
        // clearGround is not checked.
        assertFalse(ground.exists() && !TestClouds.readPoints(opc, ground.getPath()).isEmpty());
    }

    @Test
    void aMissingPointCloudIsReported(@TempDir File dir) {
        // Any Exception is accepted for the missing cloud.
        assertThrows(Exception.class, () -> new GroundDetector().clearGround(new File(dir, "none.opc"), new File(dir, "s.ops"), null,
                new HashMap<String, Object>(), null));
    }
}
