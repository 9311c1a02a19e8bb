package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.toolx.image.ext.tiff.Tag;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Encoder of tiff files using the PackBits compression (32773); each row is packed on its own.
 */
public class EncoderPackBits implements I_Encoder {

    @Override
    public String getEncoderDescription() {
        return "PackBits";
    }

    @Override
    public int encode(BufferedOutputStream os, ImageSampleRaster block) throws Exception {
        byte[] data = EncoderUncompressed.blockBytes(block);
        int height = block.getHeight();
        int rowBytes = data.length / height;
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) pack(data, y * rowBytes, rowBytes, packed);
        packed.writeTo(os);
        return packed.size();
    }

    @Override
    public void endEncoding(ArrayList<Tag> tags, boolean bigTiff, boolean littleEndian) {
    }

    /* Packs one row: runs of 3 to 128 equal bytes as repeats, the rest as literals of up to 128. */
    private static void pack(byte[] data, int offset, int length, ByteArrayOutputStream out) {
        int end = offset + length;
        int i = offset;
        while (i < end) {
            int run = 1;
            while (i + run < end && run < 128 && data[i + run] == data[i]) run++;
            if (run >= 3) {
                out.write(1 - run);
                out.write(data[i]);
                i += run;
                continue;
            }
            // Literal bytes up to the next run of three.
            int start = i;
            while (i < end && i - start < 128) {
                if (i + 2 < end && data[i] == data[i + 1] && data[i] == data[i + 2]) break;
                i++;
            }
            out.write(i - start - 1);
            out.write(data, start, i - start);
        }
    }
}
