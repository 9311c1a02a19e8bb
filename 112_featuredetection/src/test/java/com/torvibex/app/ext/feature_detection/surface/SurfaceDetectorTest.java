/*
 * Runs SurfaceDetector from a click on a flat floor and reads the grown surface through
 * getIntermediateResults, because detectFeatures itself returns null here. The first test checks
 * that the surface covers most of the floor but keeps the wall's height out. The second test
 * passes two data sets that both hold the click and checks that the surface comes from the larger,
 * later one.
 */
package com.torvibex.app.ext.feature_detection.surface;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The flat surface job: from a click on a floor, the floor grows up to the wall standing on it,
 * without taking the wall; without a start point nothing is found. Every data set holding the
 * click is searched.
 */
class SurfaceDetectorTest {

    @Test
    void theFloorGrowsToTheWall(@TempDir File dir) throws Exception {
        // A 6 by 6 m floor at a 0.1 m spacing: 61 points per side, 3721 in all.
        Points points = new Points().grid(0, 0, 6, 6, 0.1, 0.0, 0);
        // The wall stands at x 6, the floor's edge, rising from 0.1 to about 2 m with points every
        // 0.1 m in y and z.
        for (double z = 0.1; z <= 2; z += 0.1)
            for (double y = 0; y <= 6; y += 0.1)
                points.add(6.0, y, z, 0);
        String opc = TestClouds.writeOpc(new File(dir, "room.opc"), points);

        SurfaceDetector detector = new SurfaceDetector();
        Coord3dDouble click = new Coord3dDouble(TestClouds.X0 + 3, TestClouds.Y0 + 3, 0);
        // The parameter maps are null, and the result is read through the intermediate results
        // below.
        assertNull(detector.detectFeatures("semi_automated", TestClouds.dataSet(opc), click, TestClouds.CRS, null, null, null));
        ArrayList<SpatialPoint> surface = new ArrayList<SpatialPoint>();
        detector.getIntermediateResults(null, null, surface, null, null);
        // More than 0.9 × 3721 ≈ 3349 points means the surface has grown over nearly the whole
        // floor.
        assertTrue(surface.size() > 0.9 * 61 * 61, "surface points " + surface.size());
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (SpatialPoint p : surface) {
            minZ = Math.min(minZ, p.listCoordinates()[0].getZ());
            maxZ = Math.max(maxZ, p.listCoordinates()[0].getZ());
        }
        // Wall points reach about 2 m, so a height range under 0.2 m shows that the wall was not
        // taken in.
        assertTrue(maxZ - minZ < 0.2, "height range of the surface " + (maxZ - minZ));

        // A new Detector built around the same SurfaceDetector starts with no intermediate points.
        assertEquals(0, new Detector(detector, null).getIntermediatePoints().size());
    }

    @Test
    void theSecondDataSetHoldingTheClickIsSearchedToo(@TempDir File dir) throws Exception {
        // Both floors contain the click at (1, 1); the small one has only 21 × 21 = 441 points.
        String small = TestClouds.writeOpc(new File(dir, "small.opc"), new Points().grid(0, 0, 2, 2, 0.1, 0.0, 0));
        String large = TestClouds.writeOpc(new File(dir, "large.opc"), new Points().grid(0, 0, 6, 6, 0.1, 0.0, 0));
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(small));
        dataSets.add(TestClouds.dataSet(large));

        SurfaceDetector detector = new SurfaceDetector();
        Coord3dDouble click = new Coord3dDouble(TestClouds.X0 + 1, TestClouds.Y0 + 1, 0);
        // The list overload is used, with a null first argument, so both data sets are searched.
        detector.detectFeatures(null, "semi_automated", dataSets, click, TestClouds.CRS, null, null, null);
        /* The surface is the one of the last data set searched, the large floor. */
        ArrayList<SpatialPoint> surface = new ArrayList<SpatialPoint>();
        detector.getIntermediateResults(null, null, surface, null, null);
        // More than 3349 points is more than the small floor holds, so the kept surface is the
        // large one.
        assertTrue(surface.size() > 0.9 * 61 * 61, "surface points " + surface.size());
    }
}
