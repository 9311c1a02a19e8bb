/*
 * Compresses a block's stored bytes through the compressor stream and returns the compressed
 * length; no tags are added.
 */
package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.mapcompression.CompressorStream;
import com.torvibex.tool.stream.CountedOutputStream;
import com.torvibex.toolx.image.ext.tiff.Tag;

import java.io.BufferedOutputStream;
import java.util.ArrayList;

/**
 * Encoder of tiff files using the LZW compression (5), without predictor.
 */
public class EncoderLZW implements I_Encoder {

    @Override
    public String getEncoderDescription() {
        return "LZW";
    }

    @Override
    public int encode(BufferedOutputStream os, ImageSampleRaster block) throws Exception {
        byte[] data = EncoderUncompressed.blockBytes(block);
        // Counts what reaches os, so the returned size is the compressed length.
        CountedOutputStream counted = new CountedOutputStream(os);
        CompressorStream lzw = new CompressorStream(counted, 8, 12, true);
        for (byte b : data) lzw.write(b);
        // Closed before the count is read so the end of the compressed data is counted.
        lzw.close();
        return (int)counted.getCount();
    }

    @Override
    public void endEncoding(ArrayList<Tag> tags, boolean bigTiff, boolean littleEndian) {
    }
}
