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
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/**
 * Decoder of 1-bit tiff files using the CCITT Group 4 (T.6) compression. Each strip or tile is
 * wrapped in a one-strip TIFF of its own and decoded by the TIFF reader of the JDK; the bits come
 * out with 1 for white, as the color map of {@link TIFFInfo} has it.
 */
public class DecoderCCITTG4 implements I_Decoder {

    @Override
    public String getDecoderDescription() {
        return "CCITT Group 4";
    }

    @Override
    public void decode(RandomItemInput input, FileRange[] ranges, TIFFInfo ti, Rectangle tr,
                       Rectangle ir, ImageSampleRaster imr, Point tilePos0) throws Exception {
        byte[] strip = DecoderUncompressed.readRange(input, ranges[0]);
        // The tile keeps the photometric interpretation of the file, so white comes out as 1.
        int photometric = ti.getWhiteIsZero() ? 0 : 1;
        Tag fillOrder = ti.findTag(Tag.FILL_ORDER);
        Tag options = ti.findTag(293);
        byte[] tiff = wrap(strip, tr.width, tr.height, photometric,
                (fillOrder != null) ? fillOrder.getIntDataItem(0) : 1,
                (options != null) ? options.getIntDataItem(0) : 0);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(tiff));
        if (image == null)
            throw new RuntimeException("DecoderCCITTG4 : No TIFF reader decodes CCITT Group 4 data");
        ImageSampleRaster tileRaster = ti.createTileRaster(tr, null);
        Raster raster = image.getRaster();
        ImageUtil.copyRasterPart(toBits(raster, tileRaster), ir.x, ir.y, ir.width, ir.height, imr,
                tilePos0.x, tilePos0.y);
    }

    /* Copies the decoded bits into the tile raster. */
    private static ImageSampleRaster toBits(Raster raster, ImageSampleRaster tileRaster) {
        RasterCursor c = tileRaster.createCursor();
        int w = Math.min(raster.getWidth(), tileRaster.getWidth());
        int h = Math.min(raster.getHeight(), tileRaster.getHeight());
        for (int y = 0; y < h; y++) {
            c.setPosition(0, y);
            for (int x = 0; x < w; x++) {
                tileRaster.setBit(c, 0, raster.getSample(x, y, 0));
                c.next();
            }
        }
        return tileRaster;
    }

    /* Builds a little-endian one-strip 1-bit TIFF holding the strip. */
    private static byte[] wrap(byte[] strip, int width, int height, int photometric, int fillOrder,
                               int t6Options) {
        int[][] entries = {
            {Tag.IMAGE_WIDTH, Tag.LONG, width}, {Tag.IMAGE_HEIGHT, Tag.LONG, height}, {Tag.BITS_PER_SAMPLE, Tag.SHORT, 1}, {Tag.COMPRESSION, Tag.SHORT, 4},
            {Tag.PHOTO_INTERPRET, Tag.SHORT, photometric}, {Tag.FILL_ORDER, Tag.SHORT, fillOrder}, {Tag.STRIP_OFFSETS, Tag.LONG, 0},
            {Tag.SAMPLES_PER_PIXEL, Tag.SHORT, 1}, {Tag.ROWS_PER_STRIP, Tag.LONG, height}, {Tag.STRIP_BYTE_COUNTS, Tag.LONG, strip.length},
            {293, Tag.LONG, t6Options},
        };
        int dataOffset = 8 + 2 + entries.length * Tag.LENGTH + 4;
        ByteBuffer b = ByteBuffer.allocate(dataOffset + strip.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte)'I').put((byte)'I').putShort((short)42).putInt(8);
        b.putShort((short)entries.length);
        for (int[] e : entries) {
            int value = (e[0] == Tag.STRIP_OFFSETS) ? dataOffset : e[2];
            b.putShort((short)e[0]).putShort((short)e[1]).putInt(1);
            if (e[1] == Tag.SHORT) b.putShort((short)value).putShort((short)0);
            else b.putInt(value);
        }
        b.putInt(0);
        b.put(strip);
        return b.array();
    }
}
