/*
 * Exercises the box detector through both of its entry points, and its height distribution on its
 * own. The first two tests write a synthetic stack of point layers to an OPC file in a JUnit
 * temporary folder through TestClouds. One runs detectFeatures with in-memory data sets and a
 * drawn area; the other runs detectObjects with cloud pointers and a result file, which it then
 * reads back. The last two tests feed fixed heights straight into ZDistribution, order its slices
 * with a BoxDetector, and then query top, bottom and point counts; the second repeats the first 2
 * m lower to cover negative heights.
 */
package com.torvibex.app.ext.feature_detection.boxes;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.detector.model.PointCloudPointer;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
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

/**
 * The box job: an area drawn around a 1.5 m high object gives the box from the bottom to the top of
 * its points, or only its top as a point; the height distribution finds the top and bottom of the
 * points.
 */
class BoxDetectorTest {

    /**
     * Builds a closed square ring whose corners are offset by TestClouds.X0 and TestClouds.Y0, so
     * callers give metres from the cloud origin; for example, area(3, 3, 7, 7) is a 4 m square
     * centred 5 m from the origin on both axes.
     */
    private static SpatialArea area(double x0, double y0, double x1, double y1) {
        Coordinate[] ring = {new Coord2dDouble(TestClouds.X0 + x0, TestClouds.Y0 + y0), new Coord2dDouble(TestClouds.X0 + x1, TestClouds.Y0 + y0),
                new Coord2dDouble(TestClouds.X0 + x1, TestClouds.Y0 + y1), new Coord2dDouble(TestClouds.X0 + x0, TestClouds.Y0 + y1)};
        return new SpatialArea(SPath.fromPart(SPart.fromCoordinates(ring, true)));
    }

    @Test
    void anAreaAroundAnObjectGivesItsBox(@TempDir File dir) throws Exception {
        Points points = new Points();
        // Layers run from 0.5 to 2.0 in 0.05 steps, 31 in all; the 1e-9 slack lets the last layer
        // at 2.0 through even when repeated 0.05 additions round just above it.
        for (double z = 0.5; z <= 2.0 + 1e-9; z += 0.05) points.grid(4, 4, 6, 6, 0.2, z, 1);
        I_DataSet dataSet = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "object.opc"), points));
        ArrayList<I_DataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(DetectionParameters.BOX_OPTION, DetectionParameters.BOX_OPTION_GET_TOP_BOTTOM);
        // With the top-and-bottom option the single box's bounds must span the lowest and highest
        // layers; the 0.06 tolerance is a little more than one 0.05 layer step.
        ArrayList<DetectedFeature> boxes = new BoxDetector().detectFeatures("box", "semi_automated", dataSets, area(3, 3, 7, 7),
                TestClouds.CRS, parameters, null, null);
        assertEquals(1, boxes.size());
        SpatialBounds b = boxes.get(0).getObject().getSpatialObject().getBounds();
        assertEquals(0.5, b.getMinZ(), 0.06);
        assertEquals(2.0, b.getMaxZ(), 0.06);

        // The same parameter map is reused with only the option switched, so the top-coordinate
        // run sees the same area and data set.
        parameters.put(DetectionParameters.BOX_OPTION, DetectionParameters.BOX_OPTION_GET_TOP_COORD);
        boxes = new BoxDetector().detectFeatures("box", "semi_automated", dataSets, area(3, 3, 7, 7), TestClouds.CRS, parameters, null, null);
        Coordinate top = boxes.get(0).getObject().getSpatialObject().listCoordinates()[0];
        assertEquals(2.0, top.getZ(), 0.06);
        // The top point must sit at x 5 m from the origin, the middle of the 3 to 7 m area.
        assertEquals(5.0, top.getX() - TestClouds.X0, 0.01);

        /* No data set: no box. */
        assertNull(new BoxDetector().detectFeatures("box", "semi_automated", new ArrayList<I_DataSet>(), area(3, 3, 7, 7), TestClouds.CRS, parameters, null, null));
    }

    @Test
    void aPointerThatCannotBeReadGivesNoBox(@TempDir File dir) throws Exception {
        // This test hands the detector only file paths, so the point cloud drivers are registered
        // before it opens them.
        TestClouds.registerDrivers();
        Points points = new Points();
        for (double z = 0.5; z <= 2.0 + 1e-9; z += 0.05) points.grid(4, 4, 6, 6, 0.2, z, 1);
        String opc = TestClouds.writeOpc(new File(dir, "object.opc"), points);
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        // The second pointer names a file the test never writes; no data sets are passed, so the
        // pointers are the only cloud input.
        parameters.put(DetectionParameters.POINT_CLOUD_POINTERS,
                new PointCloudPointer[] {new PointCloudPointer(opc), new PointCloudPointer(new File(dir, "missing.opc").getPath())});
        // detectObjects writes its boxes to this file; the test loads it back and counts the
        // objects of its first model.
        parameters.put(DetectionParameters.RESULTS_TARGET_FILENAME, new File(dir, "boxes.ovf").getPath());
        new BoxDetector().detectObjects("box", "semi_automated", null, parameters, null, null);
        /* Only the object's box: the missing cloud does not repeat it. */
        assertEquals(1, MemoryDataSet.loadFile(new File(dir, "boxes.ovf").getPath()).getModels()[0].getObjectCount());
    }

    @Test
    void theHeightDistributionFindsTopAndBottomAcrossSmallGaps() {
        // The second test builds the same distribution with both constructor values 2 m lower.
        ZDistribution distribution = new ZDistribution(1.05, 0.1);
        // Fourteen heights from 0.51 to 1.15 with gaps of at most 0.11, then a pair at 3.01 and
        // 3.05 after a 1.86 m gap.
        for (double z : new double[] {0.51, 0.55, 0.62, 0.68, 0.71, 0.75, 0.83, 0.86, 0.91, 0.95, 1.02, 1.08, 1.12, 1.15, 3.01, 3.05})
            distribution.add(z);
        // Slices are ordered after every height is added and before any query runs.
        distribution.orderSlicesByZ(new BoxDetector());
        /* The points at 3 m are beyond a gap larger than the largest gap. */
        assertEquals(1.15, distribution.findTopZ(1, 0.5), 1e-9);
        // The bottom is the lowest height given, 0.51.
        assertEquals(0.51, distribution.findBottomZ(1, 0.5), 1e-9);
        // With 0 instead of 0.5 as the second argument the far pair is reached, so the top becomes
        // the highest height, 3.05.
        assertEquals(3.05, distribution.findTopZ(1, 0), 1e-9);
    }

    @Test
    void theHeightDistributionWorksBelowZeroAndCountsAcrossAGap() {
        /* The same heights 2 m lower, most of them below zero. */
        ZDistribution distribution = new ZDistribution(-0.95, 0.1);
        for (double z : new double[] {-1.49, -1.45, -1.38, -1.32, -1.29, -1.25, -1.17, -1.14, -1.09, -1.05, -0.98, -0.92, -0.88, -0.85, 1.01, 1.05})
            distribution.add(z);
        distribution.orderSlicesByZ(new BoxDetector());
        // Each expected value is the one from the positive test minus 2: 1.15 becomes -0.85, and
        // 0.51 becomes -1.49.
        assertEquals(-0.85, distribution.findTopZ(1, 0.5), 1e-9);
        assertEquals(-1.49, distribution.findBottomZ(1, 0.5), 1e-9);
        /* A top in the gap counts the points below it. */
        assertEquals(14, distribution.getPointsCount(-1.49, 0.0));
    }
}
