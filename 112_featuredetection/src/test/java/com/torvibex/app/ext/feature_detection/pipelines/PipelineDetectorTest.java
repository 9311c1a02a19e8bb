/*
 * Exercises the pipeline detector in two ways: a full detectFeatures run on a synthetic pipe cloud
 * from two picked points, and the circle-fitting step alone on a small ring profile. The first
 * test builds a pipe of radius 0.2 round the axis y=3, z=1.5 from x=1 to 9 and asserts that each
 * coordinate of the first feature lies on that axis. It then passes a null data set and null
 * picked points, and each call must return null. The second test hands a five-point closed ring
 * straight to fitCircle.
 */
package com.torvibex.app.ext.feature_detection.pipelines;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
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
 * The pipeline job: two points on a horizontal pipe of 0.4 m across give its centre line at the
 * height of its axis; no data set or no points give nothing.
 */
class PipelineDetectorTest {

    @Test
    void twoPointsOnAPipeGiveItsCentreLine(@TempDir File dir) throws Exception {
        Points points = new Points();
        // The 1e-9 slack keeps x=9 in the loop despite the rounding of repeated 0.05 steps, giving
        // 161 rings; each ring adds 32 points spaced pi/16 apart round a circle of radius 0.2 in
        // the y-z plane, 5152 points in all.
        for (double x = 1; x <= 9 + 1e-9; x += 0.05)
            for (int a = 0; a < 32; a++) points.add(x, 3 + 0.2 * Math.cos(a * Math.PI / 16), 1.5 + 0.2 * Math.sin(a * Math.PI / 16), 1);
        I_DataSet dataSet = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "pipe.opc"), points));
        // Both picks lie at z=1.7, the top of the pipe (1.5 + 0.2), 3 m apart along its axis, and
        // are given with the X0/Y0 offsets that the assertions below subtract again.
        Coord3dDouble[] picked = {new Coord3dDouble(TestClouds.X0 + 3, TestClouds.Y0 + 3, 1.7), new Coord3dDouble(TestClouds.X0 + 6, TestClouds.Y0 + 3, 1.7)};
        ArrayList<DetectedFeature> features = new PipelineDetector().detectFeatures("pipeline", dataSet, picked, TestClouds.CRS,
                new TreeMap<String, Object>(), new TreeMap<String, Object>(), null);
        assertTrue(features.size() >= 1);
        for (Coordinate c : features.get(0).getObject().getSpatialObject().listCoordinates()) {
            // The centre line must lie at y=3 and z=1.5, the pipe's axis, and not at the picked
            // height of 1.7; a 0.05 tolerance allows for fitting error.
            assertEquals(3.0, c.getY() - TestClouds.Y0, 0.05);
            assertEquals(1.5, c.getZ(), 0.05);
        }
        assertNull(new PipelineDetector().detectFeatures("pipeline", (I_DataSet) null, picked, TestClouds.CRS, new TreeMap<String, Object>(), null, null));
        assertNull(new PipelineDetector().detectFeatures("pipeline", dataSet, null, TestClouds.CRS, new TreeMap<String, Object>(), null, null));
    }

    @Test
    void aProfileOfFivePointsStillGetsItsCircle() {
        Coord2dDouble[] ring = new Coord2dDouble[5];
        for (int a = 0; a < 5; a++) ring[a] = new Coord2dDouble(0.2 * Math.cos(a * 2 * Math.PI / 5), 0.2 * Math.sin(a * 2 * Math.PI / 5));
        // Five evenly spaced points on a circle of radius 0.2; the fitted diameter must come out
        // as 0.4 within 0.02.
        SPath circle = new Detector(new PipelineDetector()).fitCircle(SPath.fromPart(SPart.fromCoordinates(ring, true)));
        assertEquals(0.4, Utils.getCircleDiameter(circle, true), 0.02);
    }
}
