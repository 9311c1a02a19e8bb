package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.WriteOptions;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.toolx.image.ext.tiff.Tag;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Encoder of 24-bit tiff files using the JPEG compression (7): each tile is written as a complete
 * JPEG stream (YCbCr, chroma subsampled 2x2).
 */
public class EncoderJPEG7 implements I_Encoder {

    private final float quality;

    /**
     * @param properties the write properties; "quality" (1..100) sets the JPEG quality
     */
    public EncoderJPEG7(Properties properties) {
        int q = Numbers.getInteger(properties.getProperty("quality"), WriteOptions.QUALITY_DEFAULT);
        if (q < 1) q = 1;
        if (q > 100) q = 100;
        this.quality = q / 100f;
    }

    @Override
    public String getEncoderDescription() {
        return "JPEG (quality " + Math.round(quality * 100) + ")";
    }

    @Override
    public int encode(BufferedOutputStream os, ImageSampleRaster block) throws Exception {
        int w = block.getWidth();
        int h = block.getHeight();
        int[] rgb = new int[w * h];
        BufferedImages.toARGB(block, rgb);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageUtil.encodeJPEG(BufferedImageFactory.createRGBInt(w, h, rgb, false), quality, jpeg);
        jpeg.writeTo(os);
        return jpeg.size();
    }

    /**
     * Adds the YCbCr subsampling the JPEG streams use.
     */
    @Override
    public void endEncoding(ArrayList<Tag> tags, boolean bigTiff, boolean littleEndian) throws Exception {
        tags.add(new Tag(bigTiff, 530, Tag.SHORT, new int[] {2, 2}, littleEndian));
    }
}
