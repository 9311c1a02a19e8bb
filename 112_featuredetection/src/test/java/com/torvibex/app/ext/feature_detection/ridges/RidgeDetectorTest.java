/*
 * Tests the ridge detector on a synthetic gable roof written to an OPC file. A start point 0.3 m
 * off the ridge must give one line that stays on the ridge and runs nearly its full 10 m. The same
 * detector object is run twice, and the second run must still return one feature. The
 * single-data-set overload is checked as well. An empty data set list and a start that is not a
 * coordinate each give null.
 */
package com.torvibex.app.ext.feature_detection.ridges;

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
import java.util.List;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ridge detector's job: from a point near the ridge of a gable roof, trace the ridge line
 * along the roof; without a data set or start point it reports that.
 */
class RidgeDetectorTest {

    /** A gable roof 10 m long (x 0..10), its ridge at y = 0, 5 m high, sloping 0.5 to each side. */
    private static Points roof() {
        // Height falls 0.5 per metre of |y|, so the ridge is at 5 m and the eaves at y ±3 are at
        // 3.5 m; the surface is sampled every 0.2 m.
        return new Points().surface(0, -3, 10, 3, 0.2, (x, y) -> 5 - 0.5 * Math.abs(y), 0);
    }

    @Test
    void theRidgeOfARoofIsTraced(@TempDir File dir) throws Exception {
        String opc = TestClouds.writeOpc(new File(dir, "roof.opc"), roof());
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(opc));
        // At y 0.3 the roof is at 4.85 m, so the start point lies 0.15 m above the surface and
        // beside the ridge.
        Coord3dDouble start = new Coord3dDouble(TestClouds.X0 + 5, TestClouds.Y0 + 0.3, 5.0);

        List<DetectedFeature> features = new RidgeDetector().detectFeatures("ridge", "semi_automated", dataSets, start, TestClouds.CRS,
                new TreeMap<String, Object>(), new TreeMap<String, Object>(), null);
        assertEquals(1, features.size());
        Coordinate[] line = features.get(0).getObject().getSpatialObject().listCoordinates();
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        for (Coordinate c : line) {
            // Every line point must stay within 0.15 m of the ridge in y and within 0.1 m of its 5
            // m height.
            assertEquals(0.0, c.getY() - TestClouds.Y0, 0.15);
            assertEquals(5.0, c.getZ(), 0.1);
            minX = Math.min(minX, c.getX() - TestClouds.X0);
            maxX = Math.max(maxX, c.getX() - TestClouds.X0);
        }
        // The traced line must reach within 0.6 m of both roof ends at x 0 and x 10.
        assertTrue(minX < 0.6 && maxX > 9.4, minX + " .. " + maxX);
    }

    @Test
    void aSecondRunGivesOnlyItsOwnRidge(@TempDir File dir) throws Exception {
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "roof.opc"), roof())));
        Coord3dDouble start = new Coord3dDouble(TestClouds.X0 + 5, TestClouds.Y0 + 0.3, 5.0);
        RidgeDetector detector = new RidgeDetector();
        // Each run must return exactly one feature, so nothing from the first run is added to the
        // second run's result.
        for (int run = 0; run < 2; run++)
            assertEquals(1, detector.detectFeatures("ridge", "semi_automated", dataSets, start, TestClouds.CRS,
                    new TreeMap<String, Object>(), new TreeMap<String, Object>(), null).size());
    }

    @Test
    void theViewersRidgeMeasureTracesTheRidge(@TempDir File dir) throws Exception {
        /* The viewer's semi-automated measure passes "semi_automated" first, with one data set. */
        I_DataSet dataSet = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "roof.opc"), roof()));
        // This overload takes the mode first and a single data set instead of a list.
        List<DetectedFeature> features = new RidgeDetector().detectFeatures("semi_automated", dataSet,
                new Coord3dDouble(TestClouds.X0 + 5, TestClouds.Y0 + 0.3, 5.0), TestClouds.CRS, new TreeMap<String, Object>(), new TreeMap<String, Object>(), null);
        assertEquals(1, features.size());
    }

    @Test
    void noDataSetOrStartIsReported(@TempDir File dir) throws Exception {
        RidgeDetector detector = new RidgeDetector();
        // An empty list gives null even though the results map is null.
        assertNull(detector.detectFeatures("ridge", "semi_automated", new ArrayList<I_DataSet>(), new Coord3dDouble(), TestClouds.CRS,
                new TreeMap<String, Object>(), null, null));
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "roof.opc"), roof())));
        // The start is given as a String instead of a coordinate, and the detector answers with
        // null.
        assertNull(detector.detectFeatures("ridge", "semi_automated", dataSets, "no point", TestClouds.CRS, new TreeMap<String, Object>(), null, null));
    }
}
