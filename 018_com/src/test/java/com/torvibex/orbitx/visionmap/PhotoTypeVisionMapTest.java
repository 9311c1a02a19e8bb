/*
 * Turns a directory of VisionMap models into a photo project and reads it back. Each test first
 * registers the OVF driver and, by reflection, puts an ObliqueCamera into the private static
 * library field of VisionMapLibrary. tearDown undoes both. The import test lays out three .dat
 * models: one beside a 64 by 48 image, one beside an 8 by 8 image, and one with no image. It then
 * checks that only the first becomes a photo, with its id, width, WGS84 position, geoid-lowered
 * height and grid-correction file.
 */
package com.torvibex.orbitx.visionmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbit.tool.height.FixedHeightModel;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.photo.photo.GridCorrectionFile;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbit.core.object.DataSetObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * VisionMap image models turned into a photo project, with the native model library answered by
 * an oblique pinhole camera.
 */
class PhotoTypeVisionMapTest {

    @TempDir
    Path dir;

    private Field library;

    @BeforeEach
    void setUp() throws Exception {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        // The Field is kept so that tearDown can set null back through it, and no camera stays in
        // the static field after the test.
        library = VisionMapLibrary.class.getDeclaredField("library");
        library.setAccessible(true);
        // A null target works because the field is static.
        library.set(null, new ObliqueCamera());
    }

    @AfterEach
    void tearDown() throws Exception {
        library.set(null, null);
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }

    @Test
    void importsTheModelsOfADirectory() throws Exception {
        /* Two models; the second has an image of another size and is left out. */
        Files.write(dir.resolve("north.dat"), new byte[] {0});
        ImageIO.write(new BufferedImage(ObliqueCamera.WIDTH, ObliqueCamera.HEIGHT_PX, BufferedImage.TYPE_INT_RGB), "jpg",
                dir.resolve("north.jpg").toFile());
        Files.write(dir.resolve("small.dat"), new byte[] {0});
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve("small.jpg").toFile());
        // No image is written for lost.dat, and the single photo asserted below shows that it is
        // left out as well.
        Files.write(dir.resolve("lost.dat"), new byte[] {0});

        String project = dir.resolve("_photo_positions.ovf").toString();
        // The 40.0 is the geoid height, so the camera's 1000 m ellipsoid height should come back
        // as 1000 - 40 = 960 m.
        PhotoTypeVisionMap.processPhotos(dir.toFile(), new FixedHeightModel(0.0), 40.0, project, true, true, null);

        PhotoProject photos = PhotoProject.readFromFile(project);
        assertEquals(1, photos.getPhotoCount());
        DataSetObject photo = photos.getPhoto(0);
        assertEquals("north", PhotoProject.getPhotoId(photo));
        assertEquals(ObliqueCamera.WIDTH, PhotoProject.getCameraWidth(photo));
        OPoint3D position = PhotoProject.getPosition(photo);
        // The camera answers in geocentric coordinates, so these 1e-7 degree checks test the
        // conversion back to longitude 5 and latitude 52.
        assertEquals(ObliqueCamera.LONGITUDE, position.getX(), 1e-7);
        assertEquals(ObliqueCamera.LATITUDE, position.getY(), 1e-7);
        /* Lowered by the height of the geoid. */
        assertEquals(ObliqueCamera.HEIGHT - 40.0, position.getZ(), 1e-3);
        assertTrue(GridCorrectionFile.existsOnDisk(dir.resolve("north.jpg").toString()));
    }

    @Test
    void needsTheNativeLibrary() throws Exception {
        // With the field cleared, getLibrary must fail with FileNotFoundException rather than
        // return null.
        library.set(null, null);
        assertThrows(java.io.FileNotFoundException.class, VisionMapLibrary::getLibrary);
    }
}
