/*
 * Runs MultipleRidgeDetector in two ways. In process, detectFeatures gets a list of data sets and
 * an array of start coordinates; standalone, command-line options name the point cloud, the start
 * points and a results folder. Parameters are passed as strings under keys from the ridges Params
 * class. The rail cases build a flat grid with two raised strips at Y 0 and Y 1.5, both 15 cm
 * high, and check that each traced line follows its strip. The flat case checks the fallback to
 * straight lines.
 */
package com.torvibex.app.ext.feature_detection.multiple_ridge;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.app.ext.feature_detection.ridges.Params;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The multiple ridge job: two parallel crests (rails 1.5 m apart) are traced from one start point
 * each; where the point cloud shows no crest, straight lines are made from the start and end points.
 */
class MultipleRidgeDetectorTest {

    @Test
    void twoParallelCrestsAreTraced(@TempDir File dir) throws Exception {
        Points points = new Points().grid(0, -2, 12, 3.5, 0.1, 0.0, 1);
        // Adds two dense strips 15 cm above the ground, each about 8 cm wide and running the full
        // 12 m in X: one centred on Y 0 and one on Y 1.5.
        for (double x = 0; x <= 12; x += 0.05)
            for (double dy = -0.04; dy <= 0.04; dy += 0.02)
                points.add(x, dy, 0.15, 1).add(x, 1.5 + dy, 0.15, 1);
        String opc = TestClouds.writeOpc(new File(dir, "rails.opc"), points);
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(opc));
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.NUMBER_OF_LINES, "2");
        parameters.put(Params.SEARCH_WIDTH, "0.3");
        parameters.put(Params.HEIGHT_TOLERANCE, "0.3");
        // Each start sits at mid-length, x = 6, and 5 cm inward of its strip's centre, well inside
        // the 0.3 search width.
        Coord3dDouble[] starts = { new Coord3dDouble(TestClouds.X0 + 6, TestClouds.Y0 + 0.05, 0.15),
                new Coord3dDouble(TestClouds.X0 + 6, TestClouds.Y0 + 1.45, 0.15) };

        List<DetectedFeature> lines = new MultipleRidgeDetector().detectFeatures("multiple_ridge", "semi_automated", dataSets, starts,
                TestClouds.CRS, parameters, null, null);
        // Line i is compared with start i: there must be two lines, each with more than 10
        // vertices, and every vertex within 0.1 m of its strip's Y.
        assertEquals(2, lines.size());
        double[] expected = { 0.0, 1.5 };
        for (int i = 0; i < 2; i++) {
            Coordinate[] c = lines.get(i).getObject().getSpatialObject().listCoordinates();
            assertTrue(c.length > 10);
            for (Coordinate p : c)
                assertEquals(expected[i], p.getY() - TestClouds.Y0, 0.1);
        }
    }

    @Test
    void straightLinesWithoutCrests(@TempDir File dir) throws Exception {
        String opc = TestClouds.writeOpc(new File(dir, "flat.opc"), new Points().grid(0, 0, 10, 5, 0.25, 0.0, 1));
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(TestClouds.dataSet(opc));
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.NUMBER_OF_LINES, "2");
        // Three start points are given while two lines are asked for: (1, 1) and (1, 2), 1 m
        // apart, and (9, 1), 8 m east of the first.
        Coord3dDouble[] starts = { new Coord3dDouble(TestClouds.X0 + 1, TestClouds.Y0 + 1, 0), new Coord3dDouble(TestClouds.X0 + 1, TestClouds.Y0 + 2, 0),
                new Coord3dDouble(TestClouds.X0 + 9, TestClouds.Y0 + 1, 0) };
        /* A flat ground is a "ridge" everywhere: the lines then follow the start points' direction. */
        List<DetectedFeature> lines = new MultipleRidgeDetector().detectFeatures("multiple_ridge", "semi_automated", dataSets, starts,
                TestClouds.CRS, parameters, null, null);
        // Only the number of lines is checked here, not their shape.
        assertEquals(2, lines.size());
    }

    @Test
    void theStandaloneRunTracesTheCrestsOfItsPointCloud(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        Points points = new Points().grid(0, -2, 12, 3.5, 0.1, 0.0, 1);
        for (double x = 0; x <= 12; x += 0.05)
            for (double dy = -0.04; dy <= 0.04; dy += 0.02)
                points.add(x, dy, 0.15, 1).add(x, 1.5 + dy, 0.15, 1);
        String opc = TestClouds.writeOpc(new File(dir, "rails.opc"), points);
        // These are the same two start points as in the in-process case, stored as a point vector
        // file for the -testcoordinates option.
        String starts = TestClouds.writeVectors(new File(dir, "starts.ovf"), 1, ModelDefinition.POINT,
                SpatialPoint.create(CoordinateModel.CM_3D, new Coord3dDouble(TestClouds.X0 + 6, TestClouds.Y0 + 0.05, 0.15)),
                SpatialPoint.create(CoordinateModel.CM_3D, new Coord3dDouble(TestClouds.X0 + 6, TestClouds.Y0 + 1.45, 0.15)));
        File results = new File(dir, "results");
        /* The entry point ends the program, so it runs in a program of its own. */
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"), MultipleRidgeDetector.class.getName(),
                "-pointcloud:" + opc, "-testcoordinates:" + starts, "-detectedFeatures.results_target_dirpath:" + results,
                "-" + Params.NUMBER_OF_LINES + ":2", "-" + Params.SEARCH_WIDTH + ":0.3", "-" + Params.HEIGHT_TOLERANCE + ":0.3")
                .directory(dir).redirectErrorStream(true).start();
        // All output is read before waiting, with errors merged into it, so the child cannot stall
        // on a full pipe; the text then serves as the failure message.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        File lines = new File(results, "multiple_ridges.ovf");
        // The message lists what the results folder holds, or null if the folder was never made,
        // followed by the program output.
        assertTrue(lines.exists(), Arrays.toString(results.list()) + output);
        // The first model of the written file must hold the two traced lines.
        assertEquals(2, MemoryDataSet.loadFile(lines.getPath()).getModels()[0].listObjects().size());
    }
}
