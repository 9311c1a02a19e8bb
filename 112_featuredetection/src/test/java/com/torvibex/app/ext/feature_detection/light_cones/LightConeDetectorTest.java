/*
 * Runs the light cone detector in semi-automated mode on point clouds written to a temporary
 * folder through TestClouds, with the lamp position given as the start coordinate. The first case
 * builds a ground grid, a pole, an arm and a head. It then asks for a colorization file and a
 * selection of lit points, and checks the single feature, its legend, both files and the position
 * of every lit point. The second case checks the empty and the null answers.
 */
package com.torvibex.app.ext.feature_detection.light_cones;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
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
 * The light cone job: a lamp head 6 m above the street with a 90° field of view lights a disc of
 * 12 m; the detector gives that disc, colours the point cloud and selects the lit points. A point
 * in the air gives nothing, and no data set gives no result.
 */
class LightConeDetectorTest {

    @Test
    void aLampGivesItsLitDiscAndTheLitPoints(@TempDir File dir) throws Exception {
        Points points = new Points().grid(0, 0, 20, 20, 0.5, 0.0, 2).cylinder(8, 10, 0.1, 0, 6.25, 0.1, 1);
        points.grid(8, 9.95, 10, 10.05, 0.05, 6.25, 1);             // the arm
        // The head is a stack of layers from 6.0 to 6.2 m in 5 cm steps, and the 1e-9 keeps the
        // 6.2 layer when the summed steps land just above it.
        for (double z = 6.0; z <= 6.2 + 1e-9; z += 0.05) points.grid(9.8, 9.8, 10.2, 10.2, 0.05, z, 1);   // the head
        String opc = TestClouds.writeOpc(new File(dir, "street.opc"), points);
        I_DataSet dataSet = TestClouds.dataSet(opc);
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(ParamsDefinition.GET_COLORIZATION, true);
        parameters.put(ParamsDefinition.TARGET_COLORIZATION_PATH, new File(dir, "light.opa").getPath());
        parameters.put(ParamsDefinition.TARGET_SELECTION_PATH, new File(dir, "lit.ops").getPath());
        // The lamp at local (10, 10) is given as X0 + 10, Y0 + 10 in TestClouds.CRS, at 6.1 m so
        // that it falls among the head layers.
        ArrayList<DetectedFeature> features = new LightConeDetector().detectFeatures("semi_automated", dataSet,
                new Coord3dDouble(TestClouds.X0 + 10, TestClouds.Y0 + 10, 6.1), TestClouds.CRS, parameters, new TreeMap<String, Object>(), null);
        assertEquals(1, features.size());
        // The feature's legend text is the first raw object of its first attribute set, and it
        // must hold a height condition above 6.0.
        String legend = (String) features.get(0).getObject().getAttributeSetAt(0).getRawObjects()[0];
        assertTrue(legend.contains(DetectionAttributes.getFD(FeatureAttributes.HEIGHT) + ">6.0"), legend);
        assertTrue(new File(dir, "light.opa").exists());
        List<double[]> lit = TestClouds.readPoints(opc, new File(dir, "lit.ops").getPath());
        assertTrue(lit.size() > 100);
        // A 90 degree cone has a 45 degree half-angle, so at height z its radius equals the drop
        // below 6 m: 6 m at the ground, giving the 12 m disc, and 4 m at z = 2. Each lit point, in
        // the local frame the points were built in, must lie within that radius plus 0.3 m of (10,
        // 10).
        for (double[] p : lit) assertTrue(Math.hypot(p[0] - 10, p[1] - 10) <= (6.0 - p[2]) + 0.3, p[0] + " " + p[1] + " " + p[2]);
    }

    @Test
    void nothingAtAPointInTheAirOrWithoutDataSet(@TempDir File dir) throws Exception {
        I_DataSet dataSet = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "street.opc"), new Points().grid(0, 0, 10, 10, 0.5, 0.0, 2)));
        LightConeDetector detector = new LightConeDetector();
        // With the start 8 m above a bare grid there is nothing to light, so the result is an
        // empty list; a null result map and a null monitor are accepted.
        assertTrue(detector.detectFeatures("semi_automated", dataSet, new Coord3dDouble(TestClouds.X0 + 5, TestClouds.Y0 + 5, 8),
                TestClouds.CRS, new TreeMap<String, Object>(), null, null).isEmpty());
        // Without a data set the answer is null, not an empty list.
        assertNull(detector.detectFeatures("semi_automated", (I_DataSet) null, new Coord3dDouble(TestClouds.X0, TestClouds.Y0, 8),
                TestClouds.CRS, new TreeMap<String, Object>(), null, null));
    }
}
