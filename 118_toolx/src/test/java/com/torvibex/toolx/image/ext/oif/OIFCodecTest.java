/*
 * Round-trips Orbit Image Files (.omi) through the writer and several readers. The files cover
 * ARGB images at 32, 24, 8 and 1 bits per pixel, float rasters with a missing value,
 * multiresolution files with a reduced level, and a file whose license field is patched. Tests
 * build writer options with props and write through ImageWriteManager. They read back through
 * ImageReadManager, OIFReader, or OIFTileReader with TileDataReader, and compare the pixels after
 * masking them with pixels. Each reader is closed after use so that the temporary files are
 * released.
 */
package com.torvibex.toolx.image.ext.oif;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.image.raster.FloatRaster;
import com.torvibex.tool.image.tile.TileDataReader;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;
import com.torvibex.toolx.image.ext.oif.tile.OIFTileReader;

import java.awt.image.BufferedImage;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes Orbit Image Files with the OIF writer and reads them back, through the image managers
 * and the tile reader.
 */
class OIFCodecTest {

    @TempDir
    Path dir;

    /* A 450x310 image: a flat corner (one uniform tile) and a varied rest, with some alpha. */
    private static BufferedImage pattern() {
        // The top-left 200x200 block is a single opaque color. Elsewhere alpha runs from 0x80 to
        // 0xFF with x, so a 32-bit write has real alpha to keep.
        BufferedImage image = new BufferedImage(450, 310, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 310; y++)
            for (int x = 0; x < 450; x++)
                image.setRGB(x, y, (x < 200 && y < 200) ? 0xFF336699
                        : (0x80 + (x & 0x7F)) << 24 | ((x * 7) & 0xFF) << 16 | ((y * 3) & 0xFF) << 8 | ((x ^ y) & 0xFF));
        return image;
    }

    /**
     * Takes keys and values in pairs; an odd count makes the last key index past the array end.
     */
    private static Properties props(String... keyValues) {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) p.setProperty(keyValues[i], keyValues[i + 1]);
        return p;
    }

    /**
     * A mask of 0xFFFFFFFF compares alpha too; 0xFFFFFF drops it for formats or readers that keep
     * only color.
     */
    private static int[] pixels(BufferedImage image, int mask) {
        int[] argb = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        for (int i = 0; i < argb.length; i++) argb[i] &= mask;
        return argb;
    }

    @Test
    void tilesWrittenAndReadBack() throws Exception {
        BufferedImage image = pattern();
        // Both ways of saving the tiles: on the calling thread and by the thread pipeline.
        for (String single : new String[] {"true", "false"}) {
            String file = dir.resolve("image" + single + ".omi").toString();
            // The test treats a null result as a successful write.
            assertEquals(null, ImageWriteManager.write(file, image, props("pixelsize", "32", "singleThreaded", single), null));
            assertArrayEquals(pixels(image, 0xFFFFFFFF), pixels(ImageReadManager.readBufferedImage(file), 0xFFFFFFFF));

            // The flat tile is stored as one color, the others compressed.
            OIFReader reader = new OIFReader("OMI");
            reader.open(file);
            FileRecord fileRecord = reader.getFileRecord();
            ImageRecord level0 = fileRecord.getImageRecord(0);
            // A 450x310 image splits into three tiles across and two down.
            assertEquals(3, level0.getTileCountX());
            assertEquals(2, level0.getTileCountY());
            RandomAccessFileInput input = new RandomAccessFileInput(file);
            input.open();
            // Reads the tile records of the top row through an input opened only for this purpose;
            // the row has the three tiles counted above.
            TileRecord[] row = level0.getTiles(input, fileRecord, 0, 0, 3);
            input.close();
            reader.close();
            // The first tile lies inside the flat 200x200 block, so it is stored as one color; the
            // next one holds varied pixels.
            assertEquals(TileRecord.SINGLE_COLOR_TYPE, row[0].getCompressionType());
            assertEquals(TileRecord.ZLIB_CODEC_TYPE, row[1].getCompressionType());

            // The tile reader gives the same colors, without alpha.
            OIFTileReader tiles = new OIFTileReader();
            tiles.openFileAsync(file);
            BufferedImage tiled = TileDataReader.readImageLevel(tiles, tiles.getTiledImage(0), null);
            // The tile reader's result is compared without alpha.
            assertArrayEquals(pixels(image, 0xFFFFFF), pixels(tiled, 0xFFFFFF));
            tiles.closeFile();
        }
    }

    @Test
    void pixelSizesReadBack() throws Exception {
        // 24 bits without and with lossless compression keep the colors.
        BufferedImage image = pattern();
        // Both choices are lossless, so 24-bit colors must match exactly; alpha is masked because
        // 24 bits hold none.
        for (String compression : new String[] {"none", "zlib"}) {
            String file = dir.resolve("rgb-" + compression + ".omi").toString();
            ImageWriteManager.write(file, image, props("pixelsize", "24", "compression", compression), null);
            assertArrayEquals(pixels(image, 0xFFFFFF), pixels(ImageReadManager.readBufferedImage(file), 0xFFFFFF));
        }
        // 8 bits keep gray levels, 1 bit keeps light pixels white and dark ones black.
        BufferedImage gray = new BufferedImage(220, 90, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 90; y++)
            for (int x = 0; x < 220; x++) gray.setRGB(x, y, 0xFF000000 | ((x + 2 * y) & 0xFF) * 0x010101);
        String file8 = dir.resolve("gray.omi").toString();
        ImageWriteManager.write(file8, gray, props("pixelsize", "8"), null);
        // At 8 bits the full ARGB is compared, opaque alpha included.
        assertArrayEquals(pixels(gray, 0xFFFFFFFF), pixels(ImageReadManager.readBufferedImage(file8), 0xFFFFFFFF));
        String file1 = dir.resolve("bits.omi").toString();
        ImageWriteManager.write(file1, gray, props("pixelsize", "1", "threshold", "128"), null);
        BufferedImage bits = ImageReadManager.readBufferedImage(file1);
        for (int y = 0; y < 90; y++)
            for (int x = 0; x < 220; x++)
                assertEquals(((gray.getRGB(x, y) & 0xFF) >= 128) ? 0xFFFFFFFF : 0xFF000000, bits.getRGB(x, y), "pixel " + x + "," + y);
    }

    @Test
    void reducedLevelsHoldMeansOfTheLevelAbove() throws Exception {
        BufferedImage image = pattern();
        String file = dir.resolve("levels.omi").toString();
        // The multiresolution option adds the reduced level checked below.
        ImageWriteManager.write(file, image, props("pixelsize", "24", "compression", "png", "multiresolution", "true"), null);

        OIFReader reader = new OIFReader("OMI");
        reader.open(file);
        try {
            assertEquals(2, reader.getImageInfo(0).getLevelCount());
            assertArrayEquals(pixels(image, 0xFFFFFF), pixels(reader.getImage(0).asBufferedImage(), 0xFFFFFF));
            // The requested scale goes in through the MDouble, and the scale actually used comes
            // back in it; here it stays 0.5.
            MDouble scale = new MDouble(0.5);
            // The full 450x310 area at half scale gives 225x155.
            StandardImage half = reader.getImage(0, 0, 0, 450, 310, scale);
            assertEquals(0.5, scale.get());
            assertEquals(225, half.getWidth());
            assertEquals(155, half.getHeight());
            BufferedImage read = half.asBufferedImage();
            // The point (224,154) draws on source pixels 448..449 by 308..309, the last 2x2 block
            // inside 450x310.
            for (int[] p : new int[][] {{0, 0}, {120, 40}, {224, 154}}) {
                // Shifts 0, 8 and 16 pick blue, green and red.
                for (int shift = 0; shift <= 16; shift += 8) {
                    int sum = 0;
                    for (int k = 0; k < 4; k++)
                        sum += (image.getRGB(2 * p[0] + (k & 1), 2 * p[1] + (k >> 1)) >> shift) & 0xFF;
                    // (sum+2)>>2 is the mean rounded half up; e.g. a sum of 10 gives 12>>2 = 3 for
                    // a mean of 2.5.
                    assertEquals((sum + 2) >> 2, (read.getRGB(p[0], p[1]) >> shift) & 0xFF, "pixel " + p[0] + "," + p[1]);
                }
            }
        }
        finally {
            reader.close();
        }
    }

    @Test
    void floatRasterKeepsSamplesAndMissingValue() throws Exception {
        int w = 230;
        int h = 45;
        float[] samples = new float[w * h];
        // Every 13th sample is the flag; the others are column*0.5 - row*1.25, e.g. i=231 (row 1,
        // column 1) gives -0.75.
        for (int i = 0; i < samples.length; i++) samples[i] = (i % 13 == 0) ? -9999f : (i % w) * 0.5f - (i / w) * 1.25f;
        String file = dir.resolve("raster.omi").toString();
        ImageWriteManager.writeRasterFloat32(file, w, h, samples, -9999, null, null);

        OIFReader reader = new OIFReader("OMI");
        reader.open(file);
        try {
            // A float write marks the file as a raster, not a picture.
            assertTrue(reader.getFileRecord().isTypeRaster());
            assertEquals(-9999.0, reader.getFileColorModel().getMissingValue());
            ImageSampleRaster raster = reader.getImage(0).grab(0, 0, w, h);
            RasterCursor c = raster.createCursor();
            c.setPosition(0, 0);
            for (int i = 0; i < samples.length; i++) {
                assertEquals(samples[i], raster.getFloat4(c, 0), "sample " + i);
                c.next();
            }
        }
        finally {
            reader.close();
        }
    }

    @Test
    void rasterColorsOfAReducedLevelComeFromThatLevel() throws Exception {
        int w = 450;
        int h = 45;
        float[] samples = new float[w * h];
        // Each sample is column*0.5 + row, so the 2x2 means of the reduced level differ from the
        // level-0 values.
        for (int i = 0; i < samples.length; i++) samples[i] = (i % w) * 0.5f + (i / w);
        ImageColorModel cm = new ImageColorModel(new String[] {"Gray"}, null, null, -9999.0, false);
        FloatRaster raster = new FloatRaster(new ImageSampleModel(1, 1, 108, 4, false), cm, w, h, samples);
        String file = dir.resolve("raster-levels.omi").toString();
        ImageWriteManager.write(file, new RasterImage(raster, cm, null), props("multiresolution", "true"), null);

        OIFReader reader = new OIFReader("OMI");
        reader.open(file);
        try {
            OIFImage image = (OIFImage)reader.getImage(0);
            assertEquals(2, image.getLevelCount());
            int[] argb = new int[100 * 20];
            // The ARGB of level 1 must equal the colors converted from level 1's own samples, so
            // those colors cannot be taken from level 0.
            image.grabARGB(1, 0, 0, 100, 20, argb);
            int[] expected = new int[100 * 20];
            BufferedImages.toARGB(image.grabLevel(1, 0, 0, 100, 20), expected);
            assertArrayEquals(expected, argb);
        }
        finally {
            reader.close();
        }
    }

    @Test
    void fileOfAnotherLicenseIsRefused() throws Exception {
        String file = dir.resolve("licensed.omi").toString();
        ImageWriteManager.write(file, pattern(), props("pixelsize", "32"), null);
        // The license type follows the header (16 bytes) and 5 ints and 4 doubles of the file record.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // 16 + 5*4 + 4*8 = 68 bytes into the file.
            raf.seek(16 + 5 * 4 + 4 * 8);
            // Written low byte first; getLicenseType reads the four bytes back as 123.
            raf.write(new byte[] {123, 0, 0, 0});
        }
        assertEquals(123, OIFReader.getLicenseType(file));
        Exception refused = assertThrows(Exception.class, () -> new OIFReader("OMI").open(file));
        assertTrue(refused.getMessage().contains("license"), refused.getMessage());
    }
}
