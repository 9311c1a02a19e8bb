/*
 * Round-trips TIFF files written by the TIFF writer. The tests cover LZW, PackBits and
 * uncompressed strips, 8-bit gray, 1-bit CCITT Group 4, JPEG tiles, a float raster with a missing
 * value and a transform, and a multiresolution pyramid. Tests write through ImageWriteManager with
 * props options and read back through ImageReadManager or TIFFReader. The directory helper opens a
 * reader only long enough to take the first image's TIFFInfo. Two tests inspect the file
 * structure: one checks the tag order, and another patches the file bytes in place to reverse the
 * fill order before reading it back.
 */
package com.torvibex.toolx.image.ext.tiff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.mutable.MDouble;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Writes TIFF files with the TIFF writer and reads them back with the TIFF reader, through the
 * image managers.
 */
class TIFFCodecTest {

    @TempDir
    Path dir;

    /* An opaque image with smooth and noisy parts, so that every coder has work to do. */
    private static BufferedImage pattern(int width, int height) {
        // Opaque, so a full ARGB compare works even when the writer stores no alpha.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, 0xFF000000 | ((x * 3) & 0xFF) << 16 | ((y * 5) & 0xFF) << 8 | ((x * y) % 7 == 0 ? 0xC0 : 0x10));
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

    private static void assertSamePixels(BufferedImage expected, BufferedImage actual) {
        // Sizes are checked first, so getRGB below reads the same rectangle from both images.
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        int w = expected.getWidth();
        int h = expected.getHeight();
        assertArrayEquals(expected.getRGB(0, 0, w, h, null, 0, w), actual.getRGB(0, 0, w, h, null, 0, w));
    }

    /**
     * The reader is closed in finally before the info is used, so callers depend on TIFFInfo
     * keeping its values after the close.
     */
    private static TIFFInfo directory(String file) throws Exception {
        TIFFReader reader = new TIFFReader();
        reader.open(file);
        try {
            return reader.getTIFFImageInfo(0);
        }
        finally {
            reader.close();
        }
    }

    @Test
    void lzwStripsReadBackUnchanged() throws Exception {
        // Odd dimensions leave a partial last strip to decode.
        BufferedImage image = pattern(301, 217);
        String file = dir.resolve("lzw.tif").toString();
        assertEquals(null, ImageWriteManager.write(file, image, props("pixelsize", "24", "compression", "lzw"), null));

        TIFFInfo info = directory(file);
        assertTrue(info.hasStrips());
        assertTrue(info.getTileCount() > 1, "several strips");
        assertEquals("LZW", info.getDecoder().getDecoderDescription());
        assertSamePixels(image, ImageReadManager.readBufferedImage(file));
    }

    @Test
    void otherCompressionsReadBackUnchanged() throws Exception {
        BufferedImage image = pattern(260, 190);
        // PackBits and no compression on 24-bit strips.
        for (String compression : new String[] {"packbits", "none"}) {
            String file = dir.resolve(compression + ".tif").toString();
            ImageWriteManager.write(file, image, props("pixelsize", "24", "compression", compression), null);
            assertSamePixels(image, ImageReadManager.readBufferedImage(file));
        }
        // 8-bit gray LZW keeps gray levels.
        BufferedImage gray = new BufferedImage(130, 70, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 70; y++)
            for (int x = 0; x < 130; x++) gray.setRGB(x, y, 0xFF000000 | ((x + y) & 0xFF) * 0x010101);
        String grayFile = dir.resolve("gray.tif").toString();
        ImageWriteManager.write(grayFile, gray, props("pixelsize", "8", "compression", "lzw"), null);
        assertSamePixels(gray, ImageReadManager.readBufferedImage(grayFile));
        // 1-bit CCITT Group 4 keeps black and white where they are.
        BufferedImage bits = new BufferedImage(75, 40, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 75; x++) bits.setRGB(x, y, ((x / 3 + y / 5) % 3 == 0) ? 0xFF000000 : 0xFFFFFFFF);
        String g4File = dir.resolve("g4.tif").toString();
        ImageWriteManager.write(g4File, bits, props("pixelsize", "1", "compression", "g4"), null);
        assertEquals("CCITT Group 4", directory(g4File).getDecoder().getDecoderDescription());
        BufferedImage g4 = ImageReadManager.readBufferedImage(g4File);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 75; x++)
                assertEquals(bits.getRGB(x, y) & 0xFFFFFF, g4.getRGB(x, y) & 0xFFFFFF, "pixel " + x + "," + y);
    }

    @Test
    void jpegTilesKeepColorsClose() throws Exception {
        BufferedImage image = new BufferedImage(300, 280, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 280; y++)
            for (int x = 0; x < 300; x++) image.setRGB(x, y, 0xFF000000 | (x * 255 / 300) << 16 | (y * 255 / 280) << 8 | 0x40);
        String file = dir.resolve("jpeg.tif").toString();
        ImageWriteManager.write(file, image, props("pixelsize", "24", "compression", "jpg", "quality", "95"), null);
        assertTrue(directory(file).hasTiles());
        BufferedImage read = ImageReadManager.readBufferedImage(file);
        // Every seventh pixel in each direction is checked, with each channel allowed to differ by
        // at most 12.
        for (int y = 0; y < 280; y += 7)
            for (int x = 0; x < 300; x += 7)
                for (int shift = 0; shift <= 16; shift += 8)
                    assertTrue(Math.abs(((image.getRGB(x, y) >> shift) & 0xFF) - ((read.getRGB(x, y) >> shift) & 0xFF)) <= 12,
                            "pixel " + x + "," + y);
    }

    @Test
    void floatRasterKeepsSamplesMissingValueAndGeoreference() throws Exception {
        int w = 37;
        int h = 21;
        float[] samples = new float[w * h];
        // Every 11th sample is the flag; the others are i*0.25-30, e.g. i=1 gives -29.75.
        for (int i = 0; i < samples.length; i++) samples[i] = (i % 11 == 0) ? -9999f : i * 0.25f - 30f;
        AffineTransform t = new AffineTransform(0.5, 0, 0, -0.5, 1000, 2000);
        String file = dir.resolve("raster.tif").toString();
        ImageWriteManager.writeRasterFloat32(file, w, h, samples, -9999, t, null);

        TIFFReader reader = new TIFFReader();
        reader.open(file);
        try {
            TIFFInfo info = reader.getTIFFImageInfo(0);
            assertTrue(info.hasTiles());
            assertEquals(-9999.0, info.getColorModel().getMissingValue());
            assertEquals(t, info.getTransform());
            StandardImage image = reader.getImage(0);
            ImageSampleRaster raster = image.grab(0, 0, w, h);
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
    void pyramidLevelsAreReadAtTheScaleAsked() throws Exception {
        BufferedImage image = pattern(520, 300);
        String file = dir.resolve("pyramid.tif").toString();
        ImageWriteManager.write(file, image, props("pixelsize", "24", "compression", "lzw", "multiresolution", "true"), null);

        assertTrue(TIFFReader.isMultiResolution(file));
        TIFFReader reader = new TIFFReader();
        reader.open(file);
        try {
            // The pyramid levels do not count as extra images.
            assertEquals(1, reader.getImageCount());
            // 0.3 is requested; the reader answers with the scale of the level it uses, 0.5,
            // giving 260x150.
            MDouble scale = new MDouble(0.3);
            StandardImage half = reader.getImage(0, 0, 0, 520, 300, scale);
            assertEquals(0.5, scale.get());
            assertEquals(260, half.getWidth());
            assertEquals(150, half.getHeight());
            // Level 1 pixels are means of 2x2 pixels of level 0.
            BufferedImage read = half.asBufferedImage();
            for (int[] p : new int[][] {{0, 0}, {100, 70}, {259, 149}}) {
                int sum = 0;
                // Sums the green byte of the 2x2 source block under level-1 pixel p.
                for (int k = 0; k < 4; k++) sum += (image.getRGB(2 * p[0] + (k & 1), 2 * p[1] + (k >> 1)) >> 8) & 0xFF;
                // A tolerance of 1 allows the level to round or truncate the mean.
                assertTrue(Math.abs(sum / 4.0 - ((read.getRGB(p[0], p[1]) >> 8) & 0xFF)) <= 1.0, "pixel " + p[0] + "," + p[1]);
            }
        }
        finally {
            reader.close();
        }
        assertTrue(new File(file).length() > 0);
    }

    @Test
    void directoryEntriesAreInAscendingTagOrder() throws Exception {
        String file = dir.resolve("order.tif").toString();
        ImageWriteManager.write(file, pattern(60, 40), props("pixelsize", "24", "compression", "lzw"), null);
        Tag[] tags = directory(file).listTags();
        // The strict < also rules out duplicate tags.
        for (int i = 1; i < tags.length; i++)
            assertTrue(tags[i - 1].getId() < tags[i].getId(), tags[i - 1].getId() + " before " + tags[i].getId());
    }

    @Test
    void lzwWithReversedFillOrderReadsBack() throws Exception {
        BufferedImage image = pattern(60, 40);
        String file = dir.resolve("fill.tif").toString();
        ImageWriteManager.write(file, image, props("pixelsize", "24", "compression", "lzw"), null);
        TIFFInfo info = directory(file);
        // In TIFF, tags 273 and 279 give each strip's byte offset and its compressed length.
        long[] offsets = info.getLongs(273);
        long[] sizes = info.getLongs(279);
        // The compressed strips get their bits reversed and the Software entry becomes FillOrder 2.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            for (int s = 0; s < offsets.length; s++) {
                byte[] b = new byte[(int)sizes[s]];
                raf.seek(offsets[s]);
                raf.readFully(b);
                // Integer.reverse moves the byte's bits, reversed, into the top 8 bits, and >>>24
                // brings them back down; e.g. 0x01 becomes 0x80.
                for (int i = 0; i < b.length; i++) b[i] = (byte)(Integer.reverse(b[i] & 0xFF) >>> 24);
                raf.seek(offsets[s]);
                raf.write(b);
            }
            // Bytes 4..7 of a TIFF hold the offset of the first directory. reverseBytes turns the
            // little-endian value this code expects into the big-endian order RandomAccessFile
            // reads, and the long mask keeps it unsigned.
            raf.seek(4);
            long ifd = Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL;
            raf.seek(ifd);
            // A two-byte entry count comes first, followed by 12-byte entries.
            int count = Short.reverseBytes(raf.readShort());
            for (int e = 0; e < count; e++) {
                raf.seek(ifd + 2 + 12 * e);
                if (Short.reverseBytes(raf.readShort()) == 305) {
                    raf.seek(ifd + 2 + 12 * e);
                    // Overwriting all 12 bytes of the entry in place leaves the count and the
                    // directory size unchanged.
                    raf.write(new byte[] {10, 1, 3, 0, 1, 0, 0, 0, 2, 0, 0, 0});
                }
            }
        }
        // The patched directory must now report the reversed fill order, and the reversed strips
        // must still decode to the original pixels.
        assertTrue(directory(file).isInverseFillOrder());
        assertSamePixels(image, ImageReadManager.readBufferedImage(file));
    }
}
