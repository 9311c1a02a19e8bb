/*
 * Runs the panorama import on a temporary folder holding an import configuration, a calibration
 * tie point file and one panorama folder of two photos, then checks that a lower-case panorama
 * JPEG is written into that folder.
 */
package com.torvibex.orbitx.photo.photo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A fisheye rig import: the cameras are calibrated from the tie points and a panorama is stitched
 * from the photos of each panorama folder.
 */
class FisheyePanoramaTest {

    @Test
    void panoramaIsWrittenFromUpperCasePhotoNames(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("import-configuration.ini"), List.of("calibration.photodir=calibration", "camera.count=2", "camera.width=40",
                "camera.height=60", "panorama.create=true", "panorama.width=80", "panorama.height=40"));
        Files.createDirectories(dir.resolve("calibration"));
        Files.write(dir.resolve("calibration/tiepoints.txt"), List.of("0 30 30 1 10 30", "1 30 20 0 10 20"));
        // The folder name has a space and capitals and the photos end in upper-case .JPG, while
        // the expected output name is lower case.
        Path pano = Files.createDirectories(dir.resolve("Pano 1"));
        for (String name : new String[] { "DSC_0001.JPG", "DSC_0002.JPG" }) {
            // Each photo is all black and matches camera.width and camera.height of the
            // configuration, 40 by 60.
            ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "jpg", pano.resolve(name).toFile());
        }
        ModelNorthernIrelandElectricity.importPanoramas(dir.toString(), null);
        assertTrue(Files.exists(pano.resolve("panorama_0001.jpg")));
    }
}
