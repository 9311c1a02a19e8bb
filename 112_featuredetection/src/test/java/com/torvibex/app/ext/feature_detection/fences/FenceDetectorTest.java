/*
 * Builds a synthetic cloud with one fence in it and runs FenceDetector on it through three forms
 * of detectFeatures: one start point, a pair of points, and a start point with a list of data
 * sets. fence() writes the cloud and loads it as a data set. at() turns local metres into data set
 * coordinates. extentX() checks and measures each line that comes back.
 */
package com.torvibex.app.ext.feature_detection.fences;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectorManager;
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
 * The fence job: from a point on a 1.5 m fence the detector follows the fence both ways and gives a
 * line along its top; two points limit it to the part between them; no data set or no start point
 * give nothing.
 */
class FenceDetectorTest {

    /**
     * The fence is a wall of points at y = 3 from x = 2 to 12, one point every 0.05 m along and
     * every 0.1 m up to z = 1.5. It stands on a 14 x 6 m ground grid.
     */
    private static I_DataSet fence(File dir) throws Exception {
        Points points = new Points().grid(0, 0, 14, 6, 0.25, 0.0, 2);
        // The 1e-9 slack lets the end values (x = 12, z = 1.5) in when repeated addition of 0.05
        // or 0.1 rounds a little above them.
        for (double x = 2; x <= 12 + 1e-9; x += 0.05)
            for (double z = 0.1; z <= 1.5 + 1e-9; z += 0.1) points.add(x, 3.0, z, 1);
        return TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "fence.opc"), points));
    }

    /**
     * Only x and y are shifted by the TestClouds origin and z is passed as given, so at(7, 3, 1.5)
     * lies on the fence top.
     */
    private static Coord3dDouble at(double x, double y, double z) {
        return new Coord3dDouble(TestClouds.X0 + x, TestClouds.Y0 + y, z);
    }

    /**
     * Returns {min, max} of the line's local x. It fails the test if any vertex is more than 0.1 m
     * off y = 3 or off the top height 1.5.
     */
    private static double[] extentX(DetectedFeature feature) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (Coordinate c : feature.getObject().getSpatialObject().listCoordinates()) {
            assertEquals(3.0, c.getY() - TestClouds.Y0, 0.1);
            assertEquals(1.5, c.getZ(), 0.1);
            min = Math.min(min, c.getX() - TestClouds.X0);
            max = Math.max(max, c.getX() - TestClouds.X0);
        }
        return new double[] {min, max};
    }

    @Test
    void aPointOnTheFenceGivesItsTopLine(@TempDir File dir) throws Exception {
        I_DataSet dataSet = fence(dir);
        FenceDetector detector = new FenceDetector();
        ArrayList<DetectedFeature> features = detector.detectFeatures("semi_automated", dataSet, at(7, 3, 1.5), TestClouds.CRS,
                new TreeMap<String, Object>(), null, null);
        assertEquals(1, features.size());
        double[] x = extentX(features.get(0));
        // The fence runs from 2 to 12, so a line reaching below 3 and beyond 11 shows it was
        // followed both ways from x = 7.
        assertTrue(x[0] < 3 && x[1] > 11, "from " + x[0] + " to " + x[1]);

        /* Two points: the part between them. */
        features = detector.detectFeatures("semi_automated", dataSet, new Coord3dDouble[] {at(4, 3, 1.5), at(9, 3, 1.5)}, TestClouds.CRS,
                new TreeMap<String, Object>(), null, null);
        x = extentX(features.get(0));
        // Each end must lie within 0.5 to 0.6 m of the picked points at 4 and 9, so the line is
        // cut near them rather than running on to the fence ends.
        assertTrue(x[0] > 3.5 && x[0] < 4.6 && x[1] > 8.4 && x[1] < 9.6, "from " + x[0] + " to " + x[1]);
    }

    @Test
    void aFenceOverTwoDataSetsIsFollowedIntoBoth(@TempDir File dir) throws Exception {
        /* The west half of the fence is in the first data set, the east half and the start point in the second. */
        Points west = new Points().grid(0, 0, 7, 6, 0.25, 0.0, 2), east = new Points().grid(7.25, 0, 14, 6, 0.25, 0.0, 2);
        // The east grid starts at 7.25 so the two ground grids do not both hold the row at x = 7.
        // Fence points below x = 7 go to the west set and the rest to the east set.
        for (double x = 2; x <= 12 + 1e-9; x += 0.05)
            for (double z = 0.1; z <= 1.5 + 1e-9; z += 0.1) (x < 7 ? west : east).add(x, 3.0, z, 1);
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "west.opc"), west)));
        dataSets.add(TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "east.opc"), east)));
        ArrayList<DetectedFeature> features = new FenceDetector().detectFeatures(DetectorManager.FEATURETYPE_FENCE, "semi_automated", dataSets,
                at(10, 3, 1.5), TestClouds.CRS, new TreeMap<String, Object>(), null, null);
        assertEquals(1, features.size());
        double[] x = extentX(features.get(0));
        // The start at x = 10 lies in the east set, so a line reaching below x = 3 shows the
        // detector went on into the west set.
        assertTrue(x[0] < 3 && x[1] > 11, "from " + x[0] + " to " + x[1]);
    }

    @Test
    void missingDataSetOrStartGivesNothing(@TempDir File dir) throws Exception {
        FenceDetector detector = new FenceDetector();
        // The cast fixes which detectFeatures overload gets the null data set. A String in place
        // of the start point also gives null, not an empty list.
        assertNull(detector.detectFeatures("semi_automated", (I_DataSet) null, at(7, 3, 1.5), TestClouds.CRS, new TreeMap<String, Object>(), null, null));
        assertNull(detector.detectFeatures("semi_automated", fence(dir), "no point", TestClouds.CRS, new TreeMap<String, Object>(), null, null));
    }
}
