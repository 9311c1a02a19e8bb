/*
 * Checks contour line detection on a synthetic slope, and that detection is refused without input.
 * The slope test writes a cloud and wraps it as a data set. It runs detectObjects with a 1 m
 * interval into a result folder, then loads contour_lines.ovf and reads each line's height from
 * its first attribute.
 */
package com.torvibex.app.ext.feature_detection.contour_lines;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.client.I_DataSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The contour lines job: the terrain of a point cloud sloping 0.1 m a metre along x gives one
 * line a metre of height, across the slope, written with its height.
 */
class ContourLinesDetectorTest {

    @Test
    void aSlopeGivesALineAMetre(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        // The height z = 0.1 x + 0.05 over x from 0 to 30 runs from 0.05 to 3.05, so the
        // whole-metre levels are 1, 2 and 3, reached at x = 10 h - 0.5: 9.5, 19.5 and 29.5.
        String opc = TestClouds.writeOpc(new File(dir, "slope.opc"), new Points().surface(0, 0, 30, 10, 0.5, (x, y) -> 0.1 * x + 0.05, 0));
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(opc));
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.TARGET_DIR_PATH, new File(dir, "result").getPath());
        parameters.put(Params.INTERVAL, "1");
        assertTrue(new ContourLinesDetector().detectObjects("contour_line", "automated", dataSets, parameters, new TreeMap<String, Object>(), null));

        List<SpatialInformationObject> lines = MemoryDataSet.loadFile(new File(dir, "result/contour_lines.ovf").getPath()).getModels()[0].listObjects();
        TreeSet<Double> heights = new TreeSet<Double>();
        for (SpatialInformationObject line : lines) {
            double height = ((Number) line.getAttributeSetAt(0).getRawObjects()[0]).doubleValue();
            heights.add(height);
            for (Coordinate c : line.getSpatialObject().listCoordinates())
                assertEquals(10 * height - 0.5, c.getX() - TestClouds.X0, 0.6);
        }
        assertEquals(new TreeSet<Double>(List.of(1.0, 2.0, 3.0)), heights);
    }

    @Test
    void noDataSetIsReported() throws Exception {
        // An empty data set list must make detectObjects return false.
        assertFalse(new ContourLinesDetector().detectObjects("contour_line", "automated", new ArrayList<I_DataSet>(), new TreeMap<String, Object>(), null, null));
    }
}
