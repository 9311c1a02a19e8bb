package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.tiff.TIFFInfo;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.zip.Inflater;

/**
 * Decoder of tiff files using the Deflate compression.
 */
public class DecoderDeflate implements I_Decoder {

    @Override
    public String getDecoderDescription() {
        return "Deflate";
    }

    /**
     * This method is used in order to decode a Tiff file using the Deflate compression.
     *
     * @param input    A random access file reader
     * @param ranges   The offsets range
     * @param ti       The Tiff information
     * @param tr       The rectangle of the tile
     * @param ir       The part of the tile to copy
     * @param imr      The target image sample raster
     * @param tilePos0 The target position in the image sample raster
     * @throws Exception Thrown when reading or decoding fails.
     */
    @Override
    public void decode(RandomItemInput input, FileRange[] ranges, TIFFInfo ti, Rectangle tr,
                       Rectangle ir, ImageSampleRaster imr, Point tilePos0) throws Exception {
        byte[][] stripsData = new byte[ranges.length][];
        for (int i = 0; i < ranges.length; i++) {
            byte[] input_bytes = DecoderUncompressed.readRange(input, ranges[i]);
            byte[] output_bytes = decode(input_bytes, tr, ti);
            stripsData[i] = output_bytes;
        }
        ImageSampleRaster tileRaster = ti.createTileRaster(tr,
                DecoderUncompressed.joinStrips(stripsData));
        ImageUtil.copyRasterPart(tileRaster, ir.x, ir.y, ir.width, ir.height, imr, tilePos0.x,
                tilePos0.y);
    }

    /**
     * This method perform the decoding using the Deflate compression.
     *
     * @param input_bytes The sequence of bytes to decode
     * @param tr          The rectangle
     * @param ti          The TIFF information
     * @return The decompressed bytes
     * @throws Exception Thrown when the data cannot be inflated.
     */
    private byte[] decode(byte[] input_bytes, Rectangle tr, TIFFInfo ti) throws Exception {
        int sppb = ti.getStripsPerPixel();
        int bps = (tr.width * ti.getBitsPerPixel()) / sppb;
        int bytesPerLine = ((bps - 1) >> 3) + 1;
        int stride = (ti.getBitsPerPixel() >> 3) / sppb;

        byte[] uncompressed_data = new byte[bytesPerLine * tr.height];
        //Decompress the packed data
        Inflater inflat = new Inflater(false);
        try {
            inflat.setInput(input_bytes, 0, input_bytes.length);
            inflat.inflate(uncompressed_data, 0, uncompressed_data.length);
        } finally {
            inflat.end();
        }
        if (ti.hasHorizontalPredictor()) {
            for (int i = 0; i < tr.height; i++) {
                int offset = i * bytesPerLine;
                DecoderLZW.applyHorizontalPredictor(uncompressed_data, offset, tr.width, stride);
            }
        }
        if (ti.hasHorizontalPredictorFloat()) {
            byte[] temp = new byte[bytesPerLine];
            for (int i = 0; i < tr.height; i++) {
                int offset = i * bytesPerLine;
                DecoderLZW.applyFloatingPointPredictor(uncompressed_data, temp, offset, tr.width,
                        stride);
            }
        }
        return uncompressed_data;
    }

}
