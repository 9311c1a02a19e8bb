package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.Bits;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.tiff.TIFFInfo;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Decoder of tiff files using the PackBits compression (32773).
 */
public class DecoderPackBits implements I_Decoder {

    @Override
    public String getDecoderDescription() {
        return "PackBits";
    }

    @Override
    public void decode(RandomItemInput input, FileRange[] ranges, TIFFInfo ti, Rectangle tr,
                       Rectangle ir, ImageSampleRaster imr, Point tilePos0) throws Exception {
        int planeSize = DecoderUncompressed.getPlaneSize(tr, ti);
        byte[][] planes = new byte[ranges.length][];
        for (int i = 0; i < ranges.length; i++) {
            byte[] packed = DecoderUncompressed.readRange(input, ranges[i]);
            if (ti.isInverseFillOrder()) Bits.reverseBits(packed, 0, packed.length);
            planes[i] = unpack(packed, planeSize);
        }
        ImageSampleRaster tileRaster = ti.createTileRaster(tr, DecoderUncompressed.joinStrips(planes));
        ImageUtil.copyRasterPart(tileRaster, ir.x, ir.y, ir.width, ir.height, imr, tilePos0.x, tilePos0.y);
    }

    /**
     * Unpacks PackBits data: a header byte n of 0..127 is followed by n+1 literal bytes, one of
     * -127..-1 by one byte repeated 1-n times; -128 is skipped.
     *
     * @param packed The packed bytes
     * @param size   The number of bytes to unpack
     * @return The unpacked bytes, zero-padded when the data ends early
     */
    static byte[] unpack(byte[] packed, int size) {
        byte[] out = new byte[size];
        int i = 0;
        int o = 0;
        while (i < packed.length && o < size) {
            int n = packed[i++];
            if (n >= 0) {
                int count = Math.min(n + 1, Math.min(size - o, packed.length - i));
                System.arraycopy(packed, i, out, o, count);
                i += n + 1;
                o += count;
            }
            else if (n != -128 && i < packed.length) {
                byte b = packed[i++];
                int count = Math.min(1 - n, size - o);
                for (int k = 0; k < count; k++) out[o++] = b;
            }
        }
        return out;
    }
}
