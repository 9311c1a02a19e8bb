/*
 * Checks crosswalk detection from user-picked points on a synthetic street cloud. One cloud,
 * written once, serves four calls on a single detector: a two-point line across the stripes, the
 * same line with RETURN_GENERIC set, a single point, and a null data set.
 */
package com.torvibex.app.ext.feature_detection.crosswalks;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.reflectors.IntensityCloud;
import com.torvibex.detection.DetectedFeature;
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
 * The crosswalk job: two points across five painted stripes (0.5 m wide, 0.5 m apart, 3 m long)
 * give the crosswalk over the stripes; a generic crosswalk is made from the two points alone; one
 * point or no data set give nothing.
 */
class CrosswalkDetectorTest {

    /**
     * Offsets from the test origin, at height 0.
     */
    private static Coord3dDouble at(double x, double y) {
        return new Coord3dDouble(TestClouds.X0 + x, TestClouds.Y0 + y, 0);
    }

    @Test
    void twoPointsAcrossTheStripesGiveTheCrosswalk(@TempDir File dir) throws Exception {
        IntensityCloud cloud = new IntensityCloud().grid(0, 0, 15, 10, 0.05, 0.0, 1000);
        // Stripe i spans x = 5 + i to 5.45 + i and y = 3.5 to 6.5, so the five stripes cover x
        // from 5 to 9.45, which matches the expected bounds of 5 to 9.5 within 0.3.
        for (int i = 0; i < 5; i++) cloud.grid(5.0 + i, 3.5, 5.45 + i, 6.5, 0.05, 0.005, 30000);
        I_DataSet dataSet = TestClouds.dataSet(cloud.write(new File(dir, "street.opc")));
        CrosswalkDetector detector = new CrosswalkDetector();
        ArrayList<DetectedFeature> features = detector.detectFeatures("crosswalk", dataSet, new Coord3dDouble[] {at(5, 5), at(9.5, 5)},
                TestClouds.CRS, new TreeMap<String, Object>(), null, null);
        assertEquals(1, features.size());
        SpatialBounds b = features.get(0).getObject().getSpatialObject().getBounds();
        assertEquals(5.0, b.getMinX() - TestClouds.X0, 0.3);
        assertEquals(9.5, b.getMaxX() - TestClouds.X0, 0.3);
        // The stripes reach y = 3.5 and 6.5, but the detected outline only has to cover 4 to 6.
        assertTrue(b.getMinY() - TestClouds.Y0 < 4.0 && b.getMaxY() - TestClouds.Y0 > 6.0, b.toString());

        /* Generic: the stripes of the default length around the user line. */
        TreeMap<String, Object> generic = new TreeMap<String, Object>();
        generic.put(ParamsDefinition.RETURN_GENERIC, true);
        features = detector.detectFeatures("crosswalk", dataSet, new Coord3dDouble[] {at(5, 5), at(9.5, 5)}, TestClouds.CRS, generic, null, null);
        b = features.get(0).getObject().getSpatialObject().getBounds();
        // With RETURN_GENERIC set, the y extent must be exactly 3.0, the default stripe length.
        assertEquals(3.0, b.getSizeY(), 0.01);

        // A single point gives an empty list, while a null data set gives null rather than an
        // empty list.
        assertTrue(detector.detectFeatures("crosswalk", dataSet, at(5, 5), TestClouds.CRS, new TreeMap<String, Object>(), null, null).isEmpty());
        assertNull(detector.detectFeatures("crosswalk", (I_DataSet) null, at(5, 5), TestClouds.CRS, new TreeMap<String, Object>(), null, null));
    }
}
