/*
 * Builds a roof with a small panel antenna as a point cloud, passes it to AntennaDetector with a
 * picked point, and checks the bounds of the returned axis. Data sets are made by TestClouds:
 * written as OPC files, then wrapped as the program hands them to detectors. One test uses a
 * single data set, and also checks that a null data set gives null. The other passes two data sets
 * and checks that the axis is placed from the one holding the antenna.
 */
package com.torvibex.app.ext.feature_detection.antennas;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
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
 * The antenna job: a panel antenna (0.3 by 0.1 m, 1.2 m high) on a roof, picked at its middle,
 * gives its vertical axis from bottom to top; no data set gives nothing.
 */
class AntennaDetectorTest {

    @Test
    void aPickedPanelGivesItsAxis(@TempDir File dir) throws Exception {
        // A flat roof 6 by 6 m at height 20, sampled every 0.25 m, of class 6.
        Points points = new Points().grid(0, 0, 6, 6, 0.25, 20.0, 6);
        // Rings of the panel every 5 cm from 21.0 to 22.2 m, which makes it 1.2 m high.
        for (double z = 21.0; z <= 22.2 + 1e-9; z += 0.05) {
            for (double x = 2.85; x <= 3.15 + 1e-9; x += 0.025) {
                // Long faces at Y 2.95 and 3.05, from X 2.85 to 3.15: 0.3 by 0.1 m around (3, 3).
                points.add(x, 2.95, z, 1).add(x, 3.05, z, 1);
            }
            // Short faces at X 2.85 and 3.15, at Y 2.975, 3.0 and 3.025.
            for (double y = 2.975; y <= 3.03; y += 0.025) points.add(2.85, y, z, 1).add(3.15, y, z, 1);
        }
        I_DataSet dataSet = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "roof.opc"), points));
        AntennaDetector detector = new AntennaDetector();
        // The pick is at the panel centre, with z 21.6 halfway between 21.0 and 22.2.
        ArrayList<DetectedFeature> features = detector.detectFeatures("antenna", dataSet, new Coord3dDouble(TestClouds.X0 + 3, TestClouds.Y0 + 3, 21.6),
                TestClouds.CRS, new TreeMap<String, Object>(), new TreeMap<String, Object>(), null);
        assertEquals(1, features.size());
        SpatialBounds axis = features.get(0).getObject().getSpatialObject().getBounds();
        assertEquals(3.0, axis.getCenterX() - TestClouds.X0, 0.1);
        assertEquals(3.0, axis.getCenterY() - TestClouds.Y0, 0.1);
        // The axis must reach below 21.3 and above 21.9, covering at least the middle half of the
        // panel.
        assertTrue(axis.getMinZ() < 21.3 && axis.getMaxZ() > 21.9, axis.toString());

        // With no data set there is no result, and a null response map is accepted.
        assertNull(detector.detectFeatures("antenna", (I_DataSet) null, new Coord3dDouble(TestClouds.X0, TestClouds.Y0, 21), TestClouds.CRS,
                new TreeMap<String, Object>(), null, null));
    }

    @Test
    void aPanelFoundInTheFirstOfTwoDataSetsStaysInPlace(@TempDir File dir) throws Exception {
        Points points = new Points().grid(0, 0, 6, 6, 0.25, 20.0, 6);
        // This panel has only its two long faces.
        for (double z = 21.0; z <= 22.2 + 1e-9; z += 0.05)
            for (double x = 2.85; x <= 3.15 + 1e-9; x += 0.025) points.add(x, 2.95, z, 1).add(x, 3.05, z, 1);
        /* The second data set, 7 km away, has another local CRS and no antenna at the picked point. */
        ArrayList<I_DataSet> dataSets = new ArrayList<>();
        dataSets.add(TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "roof.opc"), points)));
        // The far grid is offset 5000 m in both X and Y, about 7 km away.
        dataSets.add(TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "far.opc"), new Points().grid(5000, 5000, 5006, 5006, 0.5, 20.0, 6))));
        // This overload takes a mode and a list of data sets.
        ArrayList<DetectedFeature> features = new AntennaDetector().detectFeatures("antenna", "semi_automated", dataSets,
                new Coord3dDouble(TestClouds.X0 + 3, TestClouds.Y0 + 3, 21.6), TestClouds.CRS, new TreeMap<String, Object>(), new TreeMap<String, Object>(), null);
        assertEquals(1, features.size());
        SpatialBounds axis = features.get(0).getObject().getSpatialObject().getBounds();
        // The axis must stay at (3, 3) despite the second data set.
        assertEquals(3.0, axis.getCenterX() - TestClouds.X0, 0.1);
        assertEquals(3.0, axis.getCenterY() - TestClouds.Y0, 0.1);
    }
}
