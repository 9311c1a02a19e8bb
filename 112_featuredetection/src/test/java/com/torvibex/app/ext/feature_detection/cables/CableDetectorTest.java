/*
 * Checks that the cable detector follows a sagging cable from one start point, using a synthetic
 * cloud of ground points plus a parabolic line of points written to a temporary OPC file. One
 * detector instance and one data set serve four calls to detectFeatures. A start on the cable
 * yields one feature whose coordinates must follow the parabola and reach both ends. A start in
 * the air yields an empty list, while a null data set or a null start point yields null.
 */
package com.torvibex.app.ext.feature_detection.cables;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.system.client.I_DataSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The cable job: from a point on a sagging cable 7.5 to 8 m above the road the detector follows the
 * cable to both ends; a point in the air gives no cable, and no data set or start point give
 * nothing.
 */
class CableDetectorTest {

    @Test
    void aPointOnACableGivesTheSaggingCable(@TempDir File dir) throws Exception {
        // Ground points at height 0 under the cable, written with a different last argument from
        // the cable points.
        Points points = new Points().grid(0, 0, 20, 6, 0.5, 0.0, 2);
        // Cable points every 0.05 m along x at y 3; z = 7.5 + 0.005 (x − 10)², so the lowest point
        // is 7.5 at x 10 and both ends rise to 8.0, since 0.005 × 100 = 0.5.
        for (double x = 0; x <= 20 + 1e-9; x += 0.05) points.add(x, 3.0, 7.5 + 0.005 * (x - 10) * (x - 10), 1);
        I_DataSet dataSet = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "cable.opc"), points));
        CableDetector detector = new CableDetector();
        // The start point is exactly the cable's lowest point, at x 10 and height 7.5.
        ArrayList<DetectedFeature> features = detector.detectFeatures("semi_automated", dataSet,
                new Coord3dDouble(TestClouds.X0 + 10, TestClouds.Y0 + 3, 7.5), TestClouds.CRS, new TreeMap<String, Object>(), null, null);
        assertEquals(1, features.size());
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        // Every returned coordinate must lie within 0.05 of the parabola at its own x and on the
        // line y = 3.
        for (Coordinate c : features.get(0).getObject().getSpatialObject().listCoordinates()) {
            double x = c.getX() - TestClouds.X0;
            assertEquals(3.0, c.getY() - TestClouds.Y0, 0.05);
            assertEquals(7.5 + 0.005 * (x - 10) * (x - 10), c.getZ(), 0.05);
            min = Math.min(min, x);
            max = Math.max(max, x);
        }
        // The detected span must reach below 2 m and beyond 18 m, so the cable is followed to
        // within 2 m of each end.
        assertTrue(min < 2 && max > 18, "from " + min + " to " + max);

        /* A point in the air, away from the cable. */
        assertTrue(detector.detectFeatures("semi_automated", dataSet, new Coord3dDouble(TestClouds.X0 + 10, TestClouds.Y0 + 3, 20),
                TestClouds.CRS, new TreeMap<String, Object>(), null, null).isEmpty());
        // A null data set returns null, whereas a start point in the air returns an empty list;
        // the test keeps these two outcomes apart.
        assertNull(detector.detectFeatures("semi_automated", (I_DataSet) null, new Coord3dDouble(TestClouds.X0, TestClouds.Y0, 0),
                TestClouds.CRS, new TreeMap<String, Object>(), null, null));
        assertNull(detector.detectFeatures("semi_automated", dataSet, null, TestClouds.CRS, new TreeMap<String, Object>(), null, null));
    }
}
