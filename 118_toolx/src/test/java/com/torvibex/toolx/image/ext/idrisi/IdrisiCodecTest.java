/*
 * Round-trips rasters through the Idrisi format: a float grid with a missing-value flag and an
 * affine georeference, and an opaque ARGB picture. Each test writes through ImageWriteManager into
 * a JUnit temporary directory. The float test then checks the text lines of the .rdc written
 * beside the .rst, and reads the samples back through FileImage with a cursor in row order. The
 * color test reads the picture back through ImageReadManager and compares whole ARGB arrays.
 */
package com.torvibex.toolx.image.ext.idrisi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.image.raster.RasterCursor;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes Idrisi rasters (.rst with their .rdc documentation) and reads them back.
 */
class IdrisiCodecTest {

    @TempDir
    Path dir;

    @Test
    void floatRasterReadsBackWithFlagAndGeoreference() throws Exception {
        int w = 40;
        int h = 25;
        float[] samples = new float[w * h];
        // Every ninth sample (indices 0, 9, 18, …) is the -9999 flag, so flagged and real values
        // alternate; the others follow i*0.5-100, e.g. i=1 gives -99.5.
        for (int i = 0; i < samples.length; i++) samples[i] = (i % 9 == 0) ? -9999f : i * 0.5f - 100f;
        // A pixel size of 0.5 with a negative y scale and origin (1000, 2000); the read-back
        // transform must equal it exactly.
        AffineTransform t = new AffineTransform(0.5, 0, 0, -0.5, 1000, 2000);
        String file = dir.resolve("dem.rst").toString();
        assertEquals(null, ImageWriteManager.writeRasterFloat32(file, w, h, samples, -9999, t, null));

        // The header lines are matched whole, including the spacing before each colon.
        List<String> header = Files.readAllLines(dir.resolve("dem.rdc"));
        assertTrue(header.contains("data type   : real"), header.toString());
        assertTrue(header.contains("flag def'n  : missing data"), header.toString());

        FileImage image = new FileImage(file);
        try {
            assertEquals(w, image.getWidth());
            assertEquals(-9999.0, image.getColorModel().getMissingValue());
            assertEquals(t, image.getGeoTransform());
            // The cursor starts at (0,0), and next() steps in the same row-major order as the
            // samples array, so step i lines up with samples[i].
            ImageSampleRaster raster = image.grab(0, 0, w, h);
            RasterCursor c = raster.createCursor();
            c.setPosition(0, 0);
            for (int i = 0; i < samples.length; i++) {
                assertEquals(samples[i], raster.getFloat4(c, 0), "sample " + i);
                c.next();
            }
            // A part of the raster starts at its own corner.
            ImageSampleRaster part = image.grab(3, 2, 5, 4);
            c = part.createCursor();
            c.setPosition(0, 0);
            // The part's (0,0) is image pixel (3,2): row 2 times width 40 plus column 3 gives
            // index 83.
            assertEquals(samples[2 * w + 3], part.getFloat4(c, 0));
        }
        finally {
            // Closing in finally releases the file even when an assertion fails.
            image.close(true);
        }
    }

    @Test
    void colorImageReadsBackUnchanged() throws Exception {
        BufferedImage image = new BufferedImage(33, 17, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 17; y++)
            for (int x = 0; x < 33; x++) image.setRGB(x, y, 0xFF000000 | (x * 7) << 16 | (y * 13) << 8 | (x * y) & 0xFF);
        String file = dir.resolve("photo.rst").toString();
        ImageWriteManager.write(file, image);
        BufferedImage read = ImageReadManager.readBufferedImage(file);
        assertArrayEquals(image.getRGB(0, 0, 33, 17, null, 0, 33), read.getRGB(0, 0, 33, 17, null, 0, 33));
    }
}
