package com.torvibex.app.ext.feature_detection.depth_image;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.detector.model.DepthImage;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.photo.PlanarCamera;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.image.images.RasterImage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The depth image job: a camera 2 m above the ground looking north at a wall 10 m away gets a
 * distance raster of about 10 m in the middle, with the X, Y, Z rasters on the wall; without
 * images nothing is written.
 */
class DepthImageCreatorTest {

    private static float[] read(String path) throws Exception {
        FileImage image = new FileImage(path);
        try {
            return RasterImage.readFloatImage(image, 0);
        } finally {
            image.close(true);
        }
    }

    @Test
    void aWallInFrontOfTheCameraIsTenMetresAway(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        Points points = new Points().grid(-8, 1, 8, 12, 0.1, 0.0, 2);
        for (double x = -8; x <= 8 + 1e-9; x += 0.1) for (double z = 0.1; z <= 6 + 1e-9; z += 0.1) points.add(x, 10, z, 1);
        I_DataSet cloud = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "street.opc"), points));
        /* 64 x 48 pixels, 50 pixels per unit of tangent, looking north (pan 0). */
        PhotoProjection photo = new PhotoProjection(new PlanarCamera("cam", 64, 48, 0.5, 0.5, 0.01, 0.0002), TestClouds.CRS,
                new OPoint3D(TestClouds.X0, TestClouds.Y0, 2, false), 0, 0, 0);
        DepthImage image = new DepthImage(photo, dir.getPath(), "photo1");
        Map<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.IMAGES, new DepthImage[] {image});
        parameters.put(Params.DEPTH_PIXEL_SIZE, 1);
        /* The test cloud has a point every 10 cm: clusters of 3 points within 25 cm. */
        parameters.put(Params.CLUSTER_SIZE, 0.25);
        parameters.put(Params.CLUSTER_PTS_MIN, 3);
        parameters.put(Params.CREATE_XYZ_FILES, true);
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(cloud);
        DepthImageCreator creator = new DepthImageCreator();
        assertTrue(creator.canDetectFeatures(DetectorManager.FEATURETYPE_DEPTH_IMAGE, "automated"));
        assertTrue(creator.detectObjects(DetectorManager.FEATURETYPE_DEPTH_IMAGE, "automated", dataSets, parameters, null, null));

        float[] distance = read(image.getRasterDistancePath());
        assertEquals(64 * 48, distance.length);
        /* The principal point sees the wall straight ahead. */
        assertEquals(10.0, distance[24 * 64 + 32], 0.3);
        /* The top rows see the wall higher up, farther away; the bottom rows see the ground nearer. */
        float[] y = read(image.getRasterYPath()), z = read(image.getRasterZPath());
        assertEquals(10.0, y[24 * 64 + 32] - TestClouds.Y0, 0.3);
        assertEquals(2.0, z[24 * 64 + 32], 0.3);
        assertTrue(z[2 * 64 + 32] > 5, "top z " + z[2 * 64 + 32]);
        assertTrue(distance[46 * 64 + 32] < 9, "bottom distance " + distance[46 * 64 + 32]);
    }

    /* A camera 2 m high looking north at a wall 10 m away, from 5 m below to 8 m above it: the wall fills the photo. */
    private static DepthImage wall(File dir, Map<String, Object> parameters) throws Exception {
        TestClouds.registerDrivers();
        Points points = new Points();
        for (double x = -8; x <= 8 + 1e-9; x += 0.1) for (double z = -3; z <= 10 + 1e-9; z += 0.1) points.add(x, 10, z, 1);
        I_DataSet cloud = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "wall.opc"), points));
        PhotoProjection photo = new PhotoProjection(new PlanarCamera("cam", 64, 48, 0.5, 0.5, 0.01, 0.0002), TestClouds.CRS,
                new OPoint3D(TestClouds.X0, TestClouds.Y0, 2, false), 0, 0, 0);
        DepthImage image = new DepthImage(photo, dir.getPath(), "photo1");
        parameters.put(Params.IMAGES, new DepthImage[] {image});
        parameters.put(Params.CLUSTER_SIZE, 0.25);
        parameters.put(Params.CLUSTER_PTS_MIN, 3);
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(cloud);
        assertTrue(new DepthImageCreator().detectObjects(DetectorManager.FEATURETYPE_DEPTH_IMAGE, "automated", dataSets, parameters, null, null));
        return image;
    }

    @Test
    void depthPixelsOfThreeCoverTheTopRowAndTheLeftColumn(@TempDir File dir) throws Exception {
        Map<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.DEPTH_PIXEL_SIZE, 3);
        parameters.put(Params.FILL_GAPS, false);
        float[] distance = read(wall(dir, parameters).getRasterDistancePath());
        /* Every pixel sees the wall, 10 to 13 m away: the top row and the left column too. */
        for (int column = 0; column < 64; column += 8)
            assertTrue(distance[column] > 10 && distance[column] < 13, "column " + column + ": " + distance[column]);
        for (int row = 0; row < 48; row++)
            assertTrue(distance[row * 64] > 10 && distance[row * 64] < 13, "row " + row + ": " + distance[row * 64]);
    }

    @Test
    void coordinatesAreWrittenInTheTargetCrs(@TempDir File dir) throws Exception {
        Map<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.DEPTH_PIXEL_SIZE, 1);
        parameters.put(Params.CREATE_XYZ_FILES, true);
        parameters.put(Params.TARGET_CRS, "4326");
        DepthImage image = wall(dir, parameters);
        /* The photo centre sees the wall near the origin of the Dutch grid, at about 5.39 E, 52.16 N. */
        assertEquals(5.39, read(image.getRasterXPath())[24 * 64 + 32], 0.01);
        assertEquals(52.16, read(image.getRasterYPath())[24 * 64 + 32], 0.01);
    }

    @Test
    void aPartialPanoramaSeesTheWallAhead(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        Points points = new Points();
        for (double x = -3; x <= 3 + 1e-9; x += 0.1) for (double z = 0.1; z <= 4 + 1e-9; z += 0.1) points.add(x, 10, z, 1);
        I_DataSet cloud = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "wall.opc"), points));
        /* All around, 1 pixel per degree, 30 degrees up and down: the forward direction (north) is pixel (180, 30). */
        PhotoProjection photo = new PhotoProjection(new PanoramaCamera("pano", 0, 360, 60, 0.5, 0.5), TestClouds.CRS,
                new OPoint3D(TestClouds.X0, TestClouds.Y0, 2, false), 0, 0, 0);
        DepthImage image = new DepthImage(photo, dir.getPath(), "photo1");
        Map<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.IMAGES, new DepthImage[] {image});
        parameters.put(Params.DEPTH_PIXEL_SIZE, 3);
        parameters.put(Params.CLUSTER_SIZE, 0.25);
        parameters.put(Params.CLUSTER_PTS_MIN, 3);
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(cloud);
        assertTrue(new DepthImageCreator().detectObjects(DetectorManager.FEATURETYPE_DEPTH_IMAGE, "automated", dataSets, parameters, null, null));
        assertEquals(10.0, read(image.getRasterDistancePath())[30 * 360 + 180], 0.3);
    }

    @Test
    void withoutImagesNothingIsWritten(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        I_DataSet cloud = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "street.opc"), new Points().grid(0, 0, 5, 5, 0.5, 0.0, 2)));
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(cloud);
        assertTrue(new DepthImageCreator().detectObjects(DetectorManager.FEATURETYPE_DEPTH_IMAGE, "automated", dataSets,
                new TreeMap<String, Object>(), null, null));
        assertFalse(new File(dir, "photo1_Distance.omi").exists());
        assertTrue(new DepthImageCreator().detectObjects(DetectorManager.FEATURETYPE_DEPTH_IMAGE, "automated", new ArrayList<I_DataSet>(),
                new TreeMap<String, Object>(), null, null));
    }
}
