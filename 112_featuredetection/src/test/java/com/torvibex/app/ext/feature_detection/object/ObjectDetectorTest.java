/*
 * Runs ObjectDetector in automated mode on a temporary point cloud: a bare 10 by 10 m grid with
 * one post, built as stacked 0.5 m square layers from 0 to 2 m covering (6, 4) to (6.5, 4.5). The
 * template is a vertical 2 m line written to a vector file and named by the TEMPLATE_PATH
 * parameter. Results are read from the detector's detectedObjects list after the call, not from
 * its return value. Positions are converted from DETECTOR_CRS back into the test CRS before they
 * are compared.
 */
package com.torvibex.app.ext.feature_detection.object;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The template detection job: a template (the outline of a 1 m post, 2 m high) is found where
 * such a post stands in the point cloud, near the start point, and nowhere on the bare ground.
 */
class ObjectDetectorTest {

    @Test
    void thePostOfTheTemplateIsFound(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        Points points = new Points().grid(0, 0, 10, 10, 0.1, 0.0, 2);
        for (double z = 0; z <= 2; z += 0.05)
            points.grid(6, 4, 6.5, 4.5, 0.05, z, 1);
        String opc = TestClouds.writeOpc(new File(dir, "post.opc"), points);
        SPath post = new SPath(CoordinateModel.CM_3D);
        post.moveTo(new Coord3dDouble(TestClouds.X0, TestClouds.Y0, 0));
        post.lineTo(new Coord3dDouble(TestClouds.X0, TestClouds.Y0, 2));
        // The template stands at the test origin, far from the post, so a position found near the
        // post cannot come from the template's own coordinates.
        String template = TestClouds.writeVectors(new File(dir, "template.ovf"), 5, 1, new SpatialLine(post));

        ObjectDetector detector = new ObjectDetector();
        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(ParamsDefinition.TEMPLATE_PATH, template);
        // The start point (6, 4.5) lies on the post's north edge.
        detector.detectFeatures("automated", TestClouds.dataSet(opc), new Coord3dDouble(TestClouds.X0 + 6, TestClouds.Y0 + 4.5, 0), TestClouds.CRS,
                parameters, new TreeMap<String, Object>(), null);
        assertEquals(1, detector.detectedObjects.size());
        Coord3dDouble found = CRSTransform.transformCoordinate(detector.detectedObjects.get(0).getPosition(), detector.DETECTOR_CRS, TestClouds.CRS);
        // The post's square runs from 6 to 6.5 in X and from 4 to 4.5 in Y, so its centre is
        // (6.25, 4.25), and each axis is allowed 0.3 m.
        assertEquals(6.25, found.getX() - TestClouds.X0, 0.3);
        assertEquals(4.25, found.getY() - TestClouds.Y0, 0.3);
        assertTrue(detector.detectedObjects.get(0).getScore() > 0.7);
    }
}
