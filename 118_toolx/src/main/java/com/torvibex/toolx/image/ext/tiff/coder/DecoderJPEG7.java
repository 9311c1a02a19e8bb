package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.tiff.Tag;
import com.torvibex.toolx.image.ext.tiff.TIFFInfo;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

/**
 * Decoder of tiff files using the JPEG compression (7): each tile is a JPEG stream, whose
 * tables may be kept apart in the JPEGTables tag.
 */
public class DecoderJPEG7 implements I_Decoder {

    @Override
    public String getDecoderDescription() {
        return "JPEG";
    }

    @Override
    public void decode(RandomItemInput input, FileRange[] ranges, TIFFInfo ti, Rectangle tr,
                       Rectangle ir, ImageSampleRaster imr, Point tilePos0) throws Exception {
        byte[] data = DecoderUncompressed.readRange(input, ranges[0]);
        Tag tables = ti.findTag(Tag.JPEG_TABLES);
        if (tables != null && tables.getRawData() != null) data = withTables(tables.getRawData(), data);
        BufferedImage image = ImageUtil.decodeJPEG(data, 0, data.length);
        // The decoded colors go to the bands of the tile in order.
        ImageSampleRaster tileRaster = ti.createTileRaster(tr, null);
        Raster raster = image.getRaster();
        int bands = Math.min(raster.getNumBands(), tileRaster.getSampleModel().getSamplesPerPixel());
        int w = Math.min(raster.getWidth(), tr.width);
        int h = Math.min(raster.getHeight(), tr.height);
        RasterCursor c = tileRaster.createCursor();
        for (int y = 0; y < h; y++) {
            c.setPosition(0, y);
            for (int x = 0; x < w; x++) {
                for (int b = 0; b < bands; b++) tileRaster.setInt1(c, b, raster.getSample(x, y, b));
                c.next();
            }
        }
        ImageUtil.copyRasterPart(tileRaster, ir.x, ir.y, ir.width, ir.height, imr, tilePos0.x, tilePos0.y);
    }

    /**
     * Puts the tables in front of an abbreviated stream: the tables without their end marker,
     * then the stream without its start marker.
     */
    private static byte[] withTables(byte[] tables, byte[] stream) {
        int tablesLength = tables.length;
        if (tablesLength >= 2 && (tables[tablesLength - 2] & 0xFF) == 0xFF && (tables[tablesLength - 1] & 0xFF) == 0xD9)
            tablesLength -= 2;
        int start = (stream.length >= 2 && (stream[0] & 0xFF) == 0xFF && (stream[1] & 0xFF) == 0xD8) ? 2 : 0;
        byte[] joined = new byte[tablesLength + stream.length - start];
        System.arraycopy(tables, 0, joined, 0, tablesLength);
        System.arraycopy(stream, start, joined, tablesLength, stream.length - start);
        return joined;
    }
}
