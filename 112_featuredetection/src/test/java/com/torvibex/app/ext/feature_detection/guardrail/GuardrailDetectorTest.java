/*
 * Builds road clouds with one or two rails, loads them as data sets and calls
 * GuardrailDetector.detectFeatures with a rectangular search area. It checks how many lines come
 * back and, for a single rail, where the line lies and how far it reaches. area() and rail() both
 * work in local metres, offset by TestClouds.X0 and Y0.
 */
package com.torvibex.app.ext.feature_detection.guardrail;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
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
 * The guardrail job: in the user area of a road with a rail 0.6 to 0.9 m above the ground, the
 * detector gives one line along the top of the rail; gaps split a rail; an area without points, no
 * data set or no area give nothing.
 */
class GuardrailDetectorTest {

    /**
     * The four corners are listed from (x0, y0) counter-clockwise when x1 > x0 and y1 > y0, and
     * turned into a single part of one path.
     */
    private static SpatialArea area(double x0, double y0, double x1, double y1) {
        Coordinate[] ring = {new Coord2dDouble(TestClouds.X0 + x0, TestClouds.Y0 + y0), new Coord2dDouble(TestClouds.X0 + x1, TestClouds.Y0 + y0),
                new Coord2dDouble(TestClouds.X0 + x1, TestClouds.Y0 + y1), new Coord2dDouble(TestClouds.X0 + x0, TestClouds.Y0 + y1)};
        return new SpatialArea(SPath.fromPart(SPart.fromCoordinates(ring, true)));
    }

    /**
     * Adds a rail at y = 2 from x0 to x1, a point every 0.1 m along and every 0.05 m up from 0.6
     * to 0.9 m. It returns the same Points so calls can be nested.
     */
    private static Points rail(Points p, double x0, double x1) {
        for (double x = x0; x <= x1 + 1e-9; x += 0.1)
            for (double z = 0.6; z <= 0.9 + 1e-9; z += 0.05) p.add(x, 2.0, z, 1);
        return p;
    }

    @Test
    void railInTheAreaGivesOneLineAlongItsTop(@TempDir File dir) throws Exception {
        Points points = rail(new Points().grid(0, 0, 20, 4, 0.25, 0.0, 2), 2, 18);
        I_DataSet dataSet = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "road.opc"), points));
        ArrayList<DetectedFeature> features = new GuardrailDetector().detectFeatures("semi_automated", dataSet, area(0, 0, 20, 4),
                TestClouds.CRS, new TreeMap<String, Object>(), null, null);
        assertEquals(1, features.size());
        Coordinate[] line = features.get(0).getObject().getSpatialObject().listCoordinates();
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        for (Coordinate c : line) {
            minX = Math.min(minX, c.getX() - TestClouds.X0);
            maxX = Math.max(maxX, c.getX() - TestClouds.X0);
            assertEquals(2.0, c.getY() - TestClouds.Y0, 0.05);
            // Every vertex must sit on the rail line at y = 2 and at the rail's top height of 0.9
            // m.
            assertEquals(0.9, c.getZ(), 0.05);
        }
        // The rail runs from 2 to 18, and both ends of the line must come within 0.6 m of those.
        assertTrue(minX < 2.6 && maxX > 17.4, "from " + minX + " to " + maxX);
    }

    @Test
    void gapsSplitRailsAndMissingInputGivesNothing(@TempDir File dir) throws Exception {
        // Rails from 1 to 7 and from 12 to 19 leave a 5 m gap, which must split them into two
        // lines.
        Points points = rail(rail(new Points().grid(0, 0, 20, 4, 0.25, 0.0, 2), 1, 7), 12, 19);
        I_DataSet dataSet = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "road.opc"), points));
        GuardrailDetector detector = new GuardrailDetector();
        assertEquals(2, detector.detectFeatures("semi_automated", dataSet, area(0, 0, 20, 4), TestClouds.CRS, new TreeMap<String, Object>(), null, null).size());
        /* An area away from the points, no data set, no area. */
        assertTrue(detector.detectFeatures("semi_automated", dataSet, area(100, 100, 110, 110), TestClouds.CRS, new TreeMap<String, Object>(), null, null).isEmpty());
        // An area without points gives an empty list, while a missing data set or a missing area
        // gives null.
        assertNull(detector.detectFeatures("semi_automated", null, area(0, 0, 20, 4), TestClouds.CRS, new TreeMap<String, Object>(), null, null));
        assertNull(detector.detectFeatures("semi_automated", dataSet, null, TestClouds.CRS, new TreeMap<String, Object>(), null, null));
    }
}
