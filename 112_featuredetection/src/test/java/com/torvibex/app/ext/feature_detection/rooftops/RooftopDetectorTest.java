/*
 * Writes a ground grid and a raised flat roof into one OPC file and runs RooftopDetector on it
 * three times: once from a point on the roof, once from the ground, and once with no data set. The
 * roof run is checked against the outline bounds and the height entry in the feature's first
 * attribute.
 */
package com.torvibex.app.ext.feature_detection.rooftops;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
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
 * The rooftop job: a point on the flat roof of a 10 by 8 m building 6 m high gives the outline of
 * the roof; a point on the ground gives none, and no data set gives no result.
 */
class RooftopDetectorTest {

    @Test
    void aPointOnARoofGivesItsOutline(@TempDir File dir) throws Exception {
        // Ground is 30 by 30 m at height 0 with a 0.5 m spacing; the roof covers x 10 to 20 and y
        // 10 to 18 at height 6 with a 0.25 m spacing.
        Points points = new Points().grid(0, 0, 30, 30, 0.5, 0.0, 2).grid(10, 10, 20, 18, 0.25, 6.0, 6);
        I_DataSet dataSet = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "building.opc"), points));
        RooftopDetector detector = new RooftopDetector();
        // The start point (15, 14, 6) lies inside the roof grid at roof height.
        ArrayList<DetectedFeature> features = detector.detectFeatures("semi_automated", dataSet,
                new Coord3dDouble(TestClouds.X0 + 15, TestClouds.Y0 + 14, 6), TestClouds.CRS, new TreeMap<String, Object>(), null, null);
        assertEquals(1, features.size());
        SpatialBounds b = features.get(0).getObject().getSpatialObject().getBounds();
        // A tolerance of 0.6 m is just over the 0.5 m ground spacing, so the outline may end on
        // the ground grid next to the roof edge.
        assertEquals(10, b.getMinX() - TestClouds.X0, 0.6);
        assertEquals(20, b.getMaxX() - TestClouds.X0, 0.6);
        assertEquals(10, b.getMinY() - TestClouds.Y0, 0.6);
        assertEquals(18, b.getMaxY() - TestClouds.Y0, 0.6);
        assertEquals(6.0, b.getMaxZ(), 0.01);
        // The first raw value of the first attribute set is a text legend; it must name the height
        // field followed by ">6.0".
        String legend = (String) features.get(0).getObject().getAttributeSetAt(0).getRawObjects()[0];
        assertTrue(legend.contains(DetectionAttributes.getFD(FeatureAttributes.HEIGHT) + ">6.0"), legend);

        /* A point on the ground. */
        assertTrue(detector.detectFeatures("semi_automated", dataSet, new Coord3dDouble(TestClouds.X0 + 5, TestClouds.Y0 + 5, 0),
                TestClouds.CRS, new TreeMap<String, Object>(), null, null).isEmpty());
        // An empty list comes from a ground point; null comes only when there is no data set.
        assertNull(detector.detectFeatures("semi_automated", (I_DataSet) null, new Coord3dDouble(TestClouds.X0, TestClouds.Y0, 0),
                TestClouds.CRS, new TreeMap<String, Object>(), null, null));
    }
}
