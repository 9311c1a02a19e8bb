package com.torvibex.app.ext.feature_detection.optimize_photo;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.app.ext.feature_detection.TestClouds.Points;
import com.torvibex.detection.detector.model.DepthImage;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.photo.PlanarCamera;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The optimized photo job: the photo of a depth image is read from the "original" folder of its
 * camera folder, next to the "depth" folder, and the optimized photo is written beside the depth
 * rasters.
 */
class OptimizedPhotoCreatorTest {

    @Test
    void thePhotoIsReadFromTheCameraFolderOfTheDepthImage(@TempDir File dir) throws Exception {
        TestClouds.registerDrivers();
        I_DataSet cloud = TestClouds.dataSet(TestClouds.writeOpc(new File(dir, "ground.opc"), new Points().grid(-2, -2, 2, 2, 0.5, 0, 2)));
        File camera = new File(dir, "panorama1");
        new File(camera, "original").mkdirs();
        new File(camera, "depth").mkdirs();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", new File(camera, "original/P1.jpg"));
        /* A black mask: no pixel is masked, so the photo is written as it is. */
        File mask = new File(dir, "mask.png");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", mask);
        PhotoProjection photo = new PhotoProjection(new PlanarCamera("cam", 8, 6, 0.5, 0.5, 0.01, 0.0002), TestClouds.CRS,
                new OPoint3D(TestClouds.X0, TestClouds.Y0, 2, false), 0, 0, 0);
        Map<String, Object> parameters = new TreeMap<String, Object>();
        parameters.put(Params.IMAGES, new DepthImage[] {new DepthImage(photo, new File(camera, "depth").getPath(), "P1")});
        parameters.put(Params.MASK_FILENAME, mask.getPath());
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        dataSets.add(cloud);
        assertTrue(new OptimizedPhotoCreator().detectObjects("optimized_photo", "automated", dataSets, parameters, null, null));

        File optimized = new File(camera, "depth/P1_Optimized.jpg");
        assertTrue(optimized.exists(), "no " + optimized);
        assertEquals(8, ImageIO.read(optimized).getWidth());
    }
}
