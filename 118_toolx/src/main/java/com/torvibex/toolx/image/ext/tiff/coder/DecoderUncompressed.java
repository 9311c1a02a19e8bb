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
 * Decoder of tiff files whose strips or tiles are not compressed. Also holds the helpers the
 * other decoders share to read and join tile data.
 */
public class DecoderUncompressed implements I_Decoder {

    @Override
    public String getDecoderDescription() {
        return "Uncompressed";
    }

    /**
     * Copies part of an uncompressed tile into a raster.
     *
     * @param input    A random access file reader
     * @param ranges   The offsets range
     * @param ti       The Tiff information
     * @param tr       The rectangle of the tile
     * @param ir       The part of the tile to copy
     * @param imr      The target image sample raster
     * @param tilePos0 The target position in the image sample raster
     * @throws Exception Thrown when reading fails.
     */
    @Override
    public void decode(RandomItemInput input, FileRange[] ranges, TIFFInfo ti, Rectangle tr,
                       Rectangle ir, ImageSampleRaster imr, Point tilePos0) throws Exception {
        int planeSize = getPlaneSize(tr, ti);
        byte[][] planes = new byte[ranges.length][];
        for (int i = 0; i < ranges.length; i++) {
            // Each plane is cut or padded to the size its rows need.
            byte[] data = readRange(input, ranges[i]);
            byte[] plane = new byte[planeSize];
            System.arraycopy(data, 0, plane, 0, Math.min(data.length, planeSize));
            if (ti.isInverseFillOrder()) Bits.reverseBits(plane, 0, planeSize);
            planes[i] = plane;
        }
        ImageSampleRaster tileRaster = ti.createTileRaster(tr, joinStrips(planes));
        ImageUtil.copyRasterPart(tileRaster, ir.x, ir.y, ir.width, ir.height, imr, tilePos0.x, tilePos0.y);
    }

    /**
     * Gets the number of bytes of one plane of a tile: its rows of samples, each row starting on a
     * byte boundary.
     *
     * @param tr The rectangle of the tile
     * @param ti The TIFF information
     * @return The plane size in bytes
     */
    static int getPlaneSize(Rectangle tr, TIFFInfo ti) {
        int bitsPerRow = (tr.width * ti.getBitsPerPixel()) / ti.getStripsPerPixel();
        return (((bitsPerRow - 1) >> 3) + 1) * tr.height;
    }

    /**
     * Reads the bytes of a range of the input.
     *
     * @param input The input, whose lock the caller holds
     * @param range The range
     * @return The bytes
     * @throws Exception Thrown when reading fails.
     */
    public static byte[] readRange(RandomItemInput input, FileRange range) throws Exception {
        byte[] data = new byte[range.getSize()];
        input.seek(range.getOffset());
        input.readBytes(data, 0, data.length);
        return data;
    }

    /**
     * Joins the decoded planes (or strips) of a tile one after the other.
     *
     * @param strips The decoded data
     * @return The joined data
     */
    public static byte[] joinStrips(byte[][] strips) {
        if (strips.length == 1) return strips[0];
        int size = 0;
        for (byte[] strip : strips) size += strip.length;
        byte[] joined = new byte[size];
        int offset = 0;
        for (byte[] strip : strips) {
            System.arraycopy(strip, 0, joined, offset, strip.length);
            offset += strip.length;
        }
        return joined;
    }
}
