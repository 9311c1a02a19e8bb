/*
 * Lays out a run folder on disk with a point cloud, a run file and a panorama location file, then
 * runs ImageCoverageDetector.detectObjects on it. It reads the result file back as an attribute
 * layer of the same cloud and compares each point's "closestImg" value with a distance computed in
 * the test. The run file path, target folder and largest distance go in through the parameter map.
 */
package com.torvibex.app.ext.feature_detection.image_coverage;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovt.OVTDriver;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The image coverage job: for a run with panoramas at 5 and 15 m along a street, each point gets
 * the distance to the closest panorama, and the points farther than the largest distance the
 * invalid value; a run file that does not exist writes nothing.
 */
class ImageCoverageDetectorTest {

    @Test
    void eachPointGetsTheDistanceToTheClosestPhoto(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        // Adds the driver for the .ovt location file, next to the drivers TestClouds registers.
        ResourceDriverManager.addDriver(OVTDriver.class.getName());
        File run = new File(dir, "run");
        // Inside the run folder, the cloud, run file and location file sit at
        // pointcloud/point_cloud.opc, orbit_mm_run.omr and panorama1/locations.ovt.
        String opc = TestClouds.writeOpc(new File(run, "pointcloud/point_cloud.opc"), new Points().grid(0, 0, 30, 4, 1.0, 0.0, 2));
        Files.write(new File(run, "orbit_mm_run.omr").toPath(), "type=local\n".getBytes("UTF-8"));
        File locations = new File(run, "panorama1/locations.ovt");
        locations.getParentFile().mkdirs();
        PhotoProject photos = new PhotoProject(locations.getPath(), TestClouds.CRS, PhotoProject.createModelDefinition());
        // Two panoramas, P5 and P15, at x = 5 and 15, y = 2, and a height of 2 m.
        for (double x : new double[] {5, 15}) {
            photos.addPhoto("P" + (int) x, "", "P" + (int) x, "0", new PhotoProjection(new PanoramaCamera("cam", 0, 64, 32, 0.5, 0.5),
                    TestClouds.CRS, new OPoint3D(TestClouds.X0 + x, TestClouds.Y0 + 2, 2, false), 0, 0, 0));
        }
        photos.writeToFile(locations.getPath());

        TreeMap<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(ParamsDefinition.RUN_FILE_PATH, new File(run, "orbit_mm_run.omr").getPath());
        parameters.put(ParamsDefinition.TARGET_DIR_PATH, new File(dir, "result").getPath());
        parameters.put(ParamsDefinition.MAX_DISTANCE, 8.0);
        assertTrue(new ImageCoverageDetector().detectObjects("image_coverage", "automated", null, parameters, null, null));

        File attributes = new File(dir, "result/" + Detector.RESULT_FILE);
        assertTrue(attributes.exists());
        // The result file is opened together with the cloud, so each point read carries the
        // computed attribute.
        PointCloudReader reader = OPCFile.createReader(opc, attributes.getPath());
        PointCloudProvider provider = StandardProvider.create(reader, true, ReadRequest.READ_ALL);
        CloudPoint p;
        int checked = 0;
        while ((p = provider.nextPoint()) != null) {
            double x = p.getX() - TestClouds.X0, y = p.getY() - TestClouds.Y0;
            // The + 4 is the squared 2 m height gap between the panoramas and the ground points at
            // z = 0. For the point (0, 0) this gives sqrt(25 + 4 + 4) = 5.74 to P5. For (24, 0) it
            // gives sqrt(81 + 4 + 4) = 9.43 to P15, which is above 8, so -1 is expected there.
            double expected = Math.min(Math.sqrt(Math.pow(x - 5, 2) + Math.pow(y - 2, 2) + 4), Math.sqrt(Math.pow(x - 15, 2) + Math.pow(y - 2, 2) + 4));
            if (expected > 8.0) expected = -1.0;
            assertEquals(expected, p.getNamedAttributeValue("closestImg").getFloat4(), 0.01, "at " + x + " " + y);
            checked++;
        }
        provider.close();
        // A 30 x 4 m grid at 1 m holds 31 x 5 points, each of which must have been compared.
        assertEquals(31 * 5, checked);

        /* A run that does not exist. */
        parameters.put(ParamsDefinition.RUN_FILE_PATH, new File(dir, "none.omr").getPath());
        parameters.put(ParamsDefinition.TARGET_DIR_PATH, new File(dir, "none").getPath());
        new ImageCoverageDetector().detectObjects("image_coverage", "automated", null, parameters, null, null);
        // A missing run must not even create the target folder.
        assertFalse(new File(dir, "none").exists());
    }
}
