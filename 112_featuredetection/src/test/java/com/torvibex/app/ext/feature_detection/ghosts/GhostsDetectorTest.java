/*
 * Runs the two ghost selections of GhostsDetector: one against a fixed ground height, and one
 * against a DEM file built first with CreateDEMfromOPC. Each counts the points written to the
 * target selection by reading it back against the cloud. Both take the cloud path, the areas to
 * search, the areas to leave out, the CRS, the target path and the offsets in a parameter map.
 */
package com.torvibex.app.ext.feature_detection.ghosts;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.app.ext.feature_detection.dem.CreateDEMfromOPC;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ghost cleaning job: in a street area, the points floating within the offsets above a fixed
 * ground (a passer-by) are selected; the ground, points higher up (a canopy) and points in an
 * excluded area (a parked car kept on purpose) are not.
 */
class GhostsDetectorTest {

    @Test
    void aPasserByIsAGhost(@TempDir File dir) throws Exception {
        // Each step adds a height from 0.5 to 1.7 in 0.1 steps: 13 points to each column at x = 5
        // and 5.2, and 13 to the column at x = 30 inside the parking area.
        Points points = new Points().grid(0, 0, 40, 10, 0.5, 0.0, 2);
        for (int i = 0; i <= 12; i++) {
            double z = 0.5 + 0.1 * i;
            points.add(5, 5, z, 1).add(5.2, 5, z, 1);
            points.add(30, 5, z, 1);
        }
        // A 1 x 1 m patch at z = 6, above the 3 m maximum offset.
        points.grid(20, 4, 21, 5, 0.25, 6.0, 1);
        String opc = TestClouds.writeOpc(new File(dir, "street.opc"), points);
        SpatialArea street = new SpatialArea(SpatialBounds.fromXY(TestClouds.X0, TestClouds.Y0, TestClouds.X0 + 40, TestClouds.Y0 + 10).getPath2D());
        SpatialArea parking = new SpatialArea(SpatialBounds.fromXY(TestClouds.X0 + 29, TestClouds.Y0 + 4, TestClouds.X0 + 31, TestClouds.Y0 + 6).getPath2D());
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(ParamsDefinition.FIXED_GROUND_HEIGHT, 0.0);
        parameters.put(ParamsDefinition.GROUND_OFFSET_MIN, 0.2);
        parameters.put(ParamsDefinition.GROUND_OFFSET_MAX, 3.0);
        String target = new File(dir, "ghosts.ops").getPath();

        GhostsDetector.detectFromFixedGroundHeight(opc, new SpatialArea[] { street }, new SpatialArea[] { parking }, TestClouds.CRS, target,
                parameters, null);
        List<double[]> ghosts = TestClouds.readPoints(opc, target);
        // Only the two columns count, 2 x 13 = 26. The ground at z = 0 is below the 0.2 m minimum
        // offset, the patch is above the maximum, and the column at x = 30 is excluded.
        assertEquals(2 * 13, ghosts.size());
        for (double[] p : ghosts)
            assertTrue(p[0] < 6 && p[2] > 0.4);
    }

    @Test
    void aPasserByAboveAGivenDemIsAGhost(@TempDir File dir) throws Exception {
        String ground = TestClouds.writeOpc(new File(dir, "ground.opc"), new Points().grid(0, 0, 40, 10, 0.5, 0.0, 2));
        String dem = new File(dir, "ground.omi").getPath();
        SpatialArea street = new SpatialArea(SpatialBounds.fromXY(TestClouds.X0, TestClouds.Y0, TestClouds.X0 + 40, TestClouds.Y0 + 10).getPath2D());
        // The DEM is made from a cloud that holds only the ground grid, so the column added to the
        // street cloud later has no part in it.
        CreateDEMfromOPC.create(ground, dem, TestClouds.CRS, 1.0, -9999, 0.2, 3, 0.5, false, false, true,
                CreateDEMfromOPC.VALUE_OF_INTEREST_AVERAGE, street.getPath(), street.getBounds(), TestClouds.CRS, null, null, null);
        Points points = new Points().grid(0, 0, 40, 10, 0.5, 0.0, 2);
        for (int i = 0; i <= 12; i++)
            points.add(5, 5, 0.5 + 0.1 * i, 1);
        String opc = TestClouds.writeOpc(new File(dir, "street.opc"), points);
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(ParamsDefinition.DEM_FILE_PATH, dem);
        parameters.put(ParamsDefinition.GROUND_OFFSET_MIN, 0.2);
        parameters.put(ParamsDefinition.GROUND_OFFSET_MAX, 3.0);
        String target = new File(dir, "ghosts.ops").getPath();

        // An empty array, not null, is passed for the excluded areas.
        GhostsDetector.detectFromDEMFile(opc, new SpatialArea[] { street }, new SpatialArea[0], TestClouds.CRS, target, parameters, null);
        // Only the 13 points of the column above the DEM are selected.
        assertEquals(13, TestClouds.readPoints(opc, target).size());
    }
}
