/*
 * Compresses a 1-bit block with CCITT Group 4 by letting the JDK TIFF writer do the coding and
 * keeping only the compressed strip. encode copies the block's bits into a binary image and writes
 * it to a one-strip TIFF in memory. It then reads that TIFF's directory back to find where the
 * strip lies and copies just those bytes to the output. endEncoding adds the resolution tags from
 * the value given to the constructor.
 */
package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.toolx.image.ext.tiff.Tag;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encoder of 1-bit tiff files using the CCITT Group 4 (T.6) compression. Each block (1 white,
 * 0 black) is written as a one-strip TIFF by the TIFF writer of the JDK, which stores it
 * min-is-white as the file says, and the strip is taken from it.
 */
public class EncoderCCITTG4 implements I_Encoder {

    /** Black (index 0) and white (index 1). */
    private static final IndexColorModel BLACK_WHITE = new IndexColorModel(1, 2,
            new byte[] {0, (byte)255}, new byte[] {0, (byte)255}, new byte[] {0, (byte)255});

    /**
     * Written as both the X and the Y resolution by endEncoding.
     */
    private final int resolution;

    /**
     * @param resolution the scan resolution in dots per inch, written in the resolution tags
     */
    public EncoderCCITTG4(int resolution) {
        this.resolution = resolution;
    }

    @Override
    public String getEncoderDescription() {
        return "CCITT Group 4";
    }

    /**
     * Returns the number of compressed bytes written to os, which is the strip size found in the
     * written TIFF.
     */
    @Override
    public int encode(BufferedOutputStream os, ImageSampleRaster block) throws Exception {
        int width = block.getWidth();
        int height = block.getHeight();
        // With this color model a sample of 1 is white and 0 black, matching the bits of the
        // block.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, BLACK_WHITE);
        WritableRaster raster = image.getRaster();
        RasterCursor c = block.createCursor();
        // The cursor is placed once and moved by next() for every pixel. This row-by-row loop
        // therefore depends on next() stepping through the block in the same order.
        c.setPosition(0, 0);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                raster.setSample(x, y, 0, block.getBit(c, 0));
                c.next();
            }
        }
        // Write a one-strip TIFF.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // Explicit mode is needed before a compression type can be set.
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionType("CCITT T.6");
        IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
        TIFFDirectory directory = TIFFDirectory.createFromMetadata(metadata);
        // Rows per strip equal to the height keep the whole block in one strip, the only strip
        // read back below.
        directory.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(Tag.ROWS_PER_STRIP), height));
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(tiff)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, directory.getAsMetadata()), param);
        }
        finally {
            // Disposed in finally so the writer is released even when writing fails.
            writer.dispose();
        }
        // Take the strip out of it.
        byte[] bytes = tiff.toByteArray();
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            reader.setInput(in);
            TIFFDirectory written = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
            // The offset and byte count of strip 0 are read from the directory the writer actually
            // produced rather than computed.
            int offset = (int)written.getTIFFField(Tag.STRIP_OFFSETS).getAsLong(0);
            int size = (int)written.getTIFFField(Tag.STRIP_BYTE_COUNTS).getAsLong(0);
            os.write(bytes, offset, size);
            return size;
        }
        finally {
            reader.dispose();
        }
    }

    /**
     * Adds the resolution tags, in dots per inch. BigTIFF files go without them.
     */
    @Override
    public void endEncoding(ArrayList<Tag> tags, boolean bigTiff, boolean littleEndian) throws Exception {
        // BigTIFF files return here with no tags added.
        if (bigTiff) return;
        byte[] rational = new byte[8];
        // Fills both halves of the rational in the file's byte order: numerator resolution,
        // denominator 1. For 300 dpi little-endian this gives 2C 01 00 00 01 00 00 00; big-endian
        // gives 00 00 01 2C 00 00 00 01.
        for (int i = 0; i < 4; i++) {
            int shift = littleEndian ? 8 * i : 8 * (3 - i);
            rational[i] = (byte)(resolution >> shift);
            rational[4 + i] = (byte)(1 >> shift);
        }
        // Each tag gets its own copy of the array.
        tags.add(new Tag(bigTiff, Tag.X_RESOLUTION, Tag.RATIONAL, 1L, rational.clone(), littleEndian));
        tags.add(new Tag(bigTiff, Tag.Y_RESOLUTION, Tag.RATIONAL, 1L, rational.clone(), littleEndian));
        // Unit 2 means inch in TIFF.
        tags.add(new Tag(bigTiff, Tag.RESOLUTION_UNIT, Tag.SHORT, 1L, 2));
    }
}
