package com.torvibex.app.torvibex.tool.tile_map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A tile map of a georeferenced image: the finest level keeps the pixel size, the coarsest fits
 * in one tile, rows count from the south.
 */
class TileMapWriterTest {

    @TempDir
    Path dir;

    @Test
    void cutsAnImageIntoTileLevels() throws Exception {
        /* 512 x 256 pixels of 2 m from (1000, 3000) at the top left; the south-west pixel is red. */
        BufferedImage image = new BufferedImage(512, 256, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 255, 0xFFFF0000);
        AffineTransform geo = new AffineTransform(2, 0, 0, -2, 1000, 3000);
        File folder = dir.resolve("tiles").toFile();

        assertEquals(3, TileMapWriter.write(image, geo, "EPSG:32631", "Ortho", folder, null));

        /* Level 0: one tile of 4 m pixels; level 1: two tiles of 2 m pixels. */
        assertTrue(new File(folder, "0/0/0.png").isFile());
        assertTrue(new File(folder, "1/1/0.png").isFile());
        assertFalse(new File(folder, "1/0/1.png").exists());
        BufferedImage southWest = ImageIO.read(new File(folder, "1/0/0.png"));
        assertEquals(0xFFFF0000, southWest.getRGB(0, 255));
        String resource = new String(Files.readAllBytes(new File(folder, TileMapWriter.RESOURCE_FILE).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(resource.contains("<SRS>EPSG:32631</SRS>"));
        assertTrue(resource.contains("<Origin x=\"1000.0\" y=\"2488.0\"/>"));
        assertTrue(resource.contains("units-per-pixel=\"4.0\" order=\"0\""));
        assertTrue(resource.contains("units-per-pixel=\"2.0\" order=\"1\""));
    }
}
