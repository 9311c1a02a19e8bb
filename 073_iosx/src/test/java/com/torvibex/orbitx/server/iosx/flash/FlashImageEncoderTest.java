/*
 * Checks the SWF bytes produced by FlashImageEncoder by writing them to a temporary file and
 * decoding them with flagstone transform's Movie. encodeFast takes ARGB pixels and returns an
 * indexed bitmap, a JPEG or an RGBA bitmap depending on the colours and the background alpha,
 * while encodeSlow wraps bytes already encoded as PNG. In every case the tags are read back by
 * position: header, background, image, a shape filled with the image, and its placing. Lossless
 * image data is inflated before its palette and pixel bytes are compared.
 */
package com.torvibex.orbitx.server.iosx.flash;

import com.flagstone.transform.Background;
import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.Place2;
import com.flagstone.transform.coder.Context;
import com.flagstone.transform.coder.SWFEncoder;
import com.flagstone.transform.fillstyle.BitmapFill;
import com.flagstone.transform.image.DefineImage;
import com.flagstone.transform.image.DefineImage2;
import com.flagstone.transform.image.DefineJPEGImage2;
import com.flagstone.transform.shape.DefineShape3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * SWF pictures written by the encoder and read back by flagstone transform.
 */
class FlashImageEncoderTest {

    @TempDir
    Path dir;

    /* Writes a SWF file and reads it back. */
    private List<MovieTag> readBack(byte[] swf) throws Exception {
        // Every call overwrites the same picture.swf in this test's temporary folder.
        Path file = Files.write(dir.resolve("picture.swf"), swf);
        Movie movie = new Movie();
        movie.decodeFromFile(file.toFile());
        return movie.getObjects();
    }

    private static byte[] inflate(byte[] data) throws Exception {
        // Lossless SWF bitmaps store their colour table and pixels zlib-compressed; this returns
        // the raw bytes.
        return new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes();
    }

    /* A 5 x 3 image of two colours with an alpha. */
    private static int[] twoColours(int alpha) {
        int[] pixels = new int[5 * 3];
        for (int i = 0; i < pixels.length; i++) {
            // Even indexes are red and odd ones blue, with the alpha in the top byte:
            // twoColours(0xFF) starts 0xFFFF0000, 0xFF0000FF.
            pixels[i] = (alpha << 24) | (i % 2 == 0 ? 0xFF0000 : 0x0000FF);
        }
        return pixels;
    }

    /* A 20 x 15 image of 300 colours, more than a palette holds, with an alpha. */
    private static int[] manyColours(int alpha) {
        int[] pixels = new int[20 * 15];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (alpha << 24) | (i * 0x010305);
        }
        return pixels;
    }

    /* The fill type byte an encoded fill starts with. */
    private static int fillType(BitmapFill fill) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SWFEncoder encoder = new SWFEncoder(out);
        // The fill is encoded on its own with a fresh Context, so the first byte written is its
        // fill style type.
        fill.encode(encoder, new Context());
        encoder.flush();
        // Masked because Java bytes are signed, and the result is compared as an int such as 0x41.
        return out.toByteArray()[0] & 0xFF;
    }

    @Test
    void writesIndexedPicturesWithTheirPalette() throws Exception {
        int[] pixels = twoColours(0xFF);
        List<MovieTag> tags = readBack(FlashImageEncoder.encodeFast(pixels, 5, 3, Color.green));

        // Header, background, bitmap, the shape filled with it, its placing and one frame.
        MovieHeader header = (MovieHeader) tags.get(0);
        // Frame sizes are in twips, 20 per pixel, so 5 x 3 pixels give 100 x 60.
        assertEquals(5 * 20, header.getFrameSize().getWidth());
        assertEquals(3 * 20, header.getFrameSize().getHeight());
        assertEquals(1.0f, header.getFrameRate());
        assertEquals(new com.flagstone.transform.datatype.Color(0, 255, 0), ((Background) tags.get(1)).getColor());
        DefineImage image = (DefineImage) tags.get(2);
        DefineShape3 shape = (DefineShape3) tags.get(3);
        BitmapFill fill = (BitmapFill) shape.getFillStyles().get(0);
        assertEquals(image.getIdentifier(), fill.getIdentifier());
        // A clipped, smoothed bitmap fill.
        assertEquals(0x41, fillType(fill));
        // A scale of 20 stretches each bitmap pixel over 20 twips, which is one stage pixel.
        assertEquals(20.0f, fill.getTransform().getScaleX());
        assertEquals(shape.getIdentifier(), ((Place2) tags.get(4)).getIdentifier());

        // An RGB palette, then one index a pixel in rows padded to four bytes.
        assertEquals(8, image.getPixelSize());
        int colours = image.getTableSize();
        byte[] data = inflate(image.getImage());
        // Each 5-pixel row rounds up to 8 bytes, a multiple of four, so three rows add 24 bytes
        // after the 3-byte palette entries.
        assertEquals(colours * 3 + 3 * 8, data.length);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 5; x++) {
                // The pixel's index byte selects a palette entry, whose three bytes are rebuilt
                // into RGB and compared with the source pixel without its alpha.
                int p = (data[colours * 3 + y * 8 + x] & 0xFF) * 3;
                int rgb = ((data[p] & 0xFF) << 16) | ((data[p + 1] & 0xFF) << 8) | (data[p + 2] & 0xFF);
                assertEquals(pixels[y * 5 + x] & 0xFFFFFF, rgb);
            }
        }

        // With a transparent background, the palette entries carry the alpha after the colour.
        int[] clear = twoColours(0x80);
        // A background alpha of 0 makes the encoder produce a DefineImage2, which the cast checks.
        DefineImage2 transparent = (DefineImage2) readBack(FlashImageEncoder.encodeFast(clear, 5, 3, new Color(0, 0, 0, 0))).get(2);
        byte[] rgba = inflate(transparent.getImage());
        // With alpha, palette entries grow to four bytes, while the rows stay 8 bytes long.
        assertEquals(transparent.getTableSize() * 4 + 3 * 8, rgba.length);
        // Byte 3 is the alpha of the first palette entry, which is the 0x80 given.
        assertEquals(0x80, rgba[3] & 0xFF);
    }

    @Test
    void writesFullColourPicturesAsJpegOrRgba() throws Exception {
        // Opaque: a JPEG of the image size.
        DefineJPEGImage2 jpeg = (DefineJPEGImage2) readBack(FlashImageEncoder.encodeFast(manyColours(0xFF), 20, 15, Color.white)).get(2);
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(jpeg.getImage()));
        assertEquals(20, decoded.getWidth());
        assertEquals(15, decoded.getHeight());

        // Transparent: alpha, red, green and blue a pixel, as given.
        int[] pixels = manyColours(0x40);
        DefineImage2 rgba = (DefineImage2) readBack(FlashImageEncoder.encodeFast(pixels, 20, 15, new Color(255, 255, 255, 0))).get(2);
        byte[] data = inflate(rgba.getImage());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int p : pixels) {
            // write keeps only the low 8 bits, so the four shifts give alpha, red, green and blue
            // in that order.
            expected.write(p >>> 24);
            expected.write(p >>> 16);
            expected.write(p >>> 8);
            expected.write(p);
        }
        assertArrayEquals(expected.toByteArray(), data);
    }

    @Test
    void wrapsEncodedImages() throws Exception {
        BufferedImage image = new BufferedImage(7, 4, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xFF00FF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        // encodeSlow takes bytes already encoded in the format named by the PNG constant, with the
        // size passed separately.
        List<MovieTag> tags = readBack(FlashImageEncoder.encodeSlow(FlashImageEncoder.PNG, png.toByteArray(), 7, 4, Color.black));
        assertEquals(7 * 20, ((MovieHeader) tags.get(0)).getFrameSize().getWidth());
        assertEquals(7, ((com.flagstone.transform.image.ImageTag) tags.get(2)).getWidth());
        assertInstanceOf(DefineShape3.class, tags.get(3));

        // A format other than PNG, and an empty pixel array with zero width, are both refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> FlashImageEncoder.encodeSlow("GIF", png.toByteArray(), 7, 4, Color.black));
        assertThrows(IllegalArgumentException.class, () -> FlashImageEncoder.encodeFast(new int[0], 0, 4, Color.black));
    }
}
