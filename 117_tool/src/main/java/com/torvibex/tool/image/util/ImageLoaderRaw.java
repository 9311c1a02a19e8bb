package com.torvibex.tool.image.util;

import com.torvibex.tool.image.BufferedImageFactory;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Decodes one band of raw little-endian samples, such as heights: 2 bytes per sample are signed
 * 16-bit integers, 4 bytes 32-bit floats, 8 bytes 64-bit floats. The image made of them holds
 * each sample encoded as a 24-bit color by {@link HeightAsColor}.
 */
public final class ImageLoaderRaw extends ImageLoader {

    private final byte[] data;
    private final int offset;
    private final int length;
    private final int width;
    private final int height;
    private double[] samples;

    /**
     * @param data the array holding the samples.
     * @param offset the start of the samples.
     * @param length the length of the samples in bytes.
     * @param width the raster width.
     * @param height the raster height.
     * @param bounds the raster bounds.
     */
    public ImageLoaderRaw(byte[] data, int offset, int length, int width, int height, Rectangle bounds) {
        super(bounds, null);
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.width = width;
        this.height = height;
    }

    /**
     * @return the samples row by row, decoding them when needed.
     */
    public synchronized double[] getSamples() {
        if (samples != null) return samples;
        int n = width * height;
        if (n == 0) return samples = new double[0];
        int size = length / n;
        if (size != 2 && size != 4 && size != 8)
            throw new IllegalArgumentException("ImageLoaderRaw : " + length + " bytes do not hold " + n + " samples");
        double[] s = new double[n];
        for (int i = 0, o = offset; i < n; i++, o += size) {
            long bits = 0;
            for (int b = size - 1; b >= 0; b--) bits = (bits << 8) | (data[o + b] & 0xFF);
            if (size == 2) s[i] = (short)bits;
            else if (size == 4) s[i] = Float.intBitsToFloat((int)bits);
            else s[i] = Double.longBitsToDouble(bits);
        }
        return samples = s;
    }

    @Override
    protected BufferedImage decode() {
        double[] s = getSamples();
        int[] rgb = new int[s.length];
        for (int i = 0; i < s.length; i++) rgb[i] = HeightAsColor.toColor(s[i], 0.0);
        return BufferedImageFactory.createRGBInt(width, height, rgb, false);
    }
}
