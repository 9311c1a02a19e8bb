package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.toolx.image.ext.tiff.Tag;

import java.io.BufferedOutputStream;
import java.util.ArrayList;

/**
 * Encoder of tiff files without compression: the samples are written as the block holds them.
 */
public class EncoderUncompressed implements I_Encoder {

    @Override
    public String getEncoderDescription() {
        return "Uncompressed";
    }

    @Override
    public int encode(BufferedOutputStream os, ImageSampleRaster block) throws Exception {
        byte[] data = blockBytes(block);
        os.write(data, 0, data.length);
        return data.length;
    }

    @Override
    public void endEncoding(ArrayList<Tag> tags, boolean bigTiff, boolean littleEndian) {
    }

    /**
     * Gets the bytes of a block: its samples as the file stores them, rows starting on byte
     * boundaries.
     *
     * @param block The block, whose buffer is a byte array
     * @return The bytes
     */
    static byte[] blockBytes(ImageSampleRaster block) {
        Object buffer = block.getBuffer();
        if (!(buffer instanceof byte[]))
            throw new RuntimeException("EncoderUncompressed : Block " + block + " does not hold bytes");
        return (byte[])buffer;
    }
}
