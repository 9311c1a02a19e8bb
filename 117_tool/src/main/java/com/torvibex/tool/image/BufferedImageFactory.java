package com.torvibex.tool.image;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Creates buffered images on existing pixel arrays: the image and the array share the pixels, so
 * drawing into the image changes the array and the other way round. Rows follow each other
 * without padding (1-bit rows start on a byte boundary).
 */
public final class BufferedImageFactory {

    private BufferedImageFactory() {
    }

    /**
     * @param width the image width.
     * @param height the image height.
     * @param argb one ARGB int per pixel, or null to allocate.
     * @param premultiplied true when the colors are premultiplied by alpha.
     * @return the image.
     */
    public static BufferedImage createARGBInt(int width, int height, int[] argb, boolean premultiplied) {
        if (argb == null) argb = new int[width * height];
        DirectColorModel cm = new DirectColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), 32,
                0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000, premultiplied, DataBuffer.TYPE_INT);
        WritableRaster raster = Raster.createPackedRaster(new DataBufferInt(argb, width * height), width, height,
                width, cm.getMasks(), new Point(0, 0));
        return new BufferedImage(cm, raster, premultiplied, null);
    }

    /**
     * @param width the image width.
     * @param height the image height.
     * @param rgb one RGB int per pixel (the top byte ignored), or null to allocate.
     * @param premultiplied passed to the image; without alpha it has no effect.
     * @return the image.
     */
    public static BufferedImage createRGBInt(int width, int height, int[] rgb, boolean premultiplied) {
        if (rgb == null) rgb = new int[width * height];
        DirectColorModel cm = new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF, 0);
        WritableRaster raster = Raster.createPackedRaster(new DataBufferInt(rgb, width * height), width, height,
                width, cm.getMasks(), new Point(0, 0));
        return new BufferedImage(cm, raster, premultiplied, null);
    }

    /**
     * @param width the image width.
     * @param height the image height.
     * @param data one byte per pixel, or null to allocate.
     * @param premultiplied passed to the image; without alpha it has no effect.
     * @return a gray image.
     */
    public static BufferedImage createGrayByte(int width, int height, byte[] data, boolean premultiplied) {
        return createComponentByte(width, height, data, ColorSpace.CS_GRAY, 1, false, premultiplied);
    }

    /**
     * @param width the image width.
     * @param height the image height.
     * @param data red, green and blue bytes per pixel, or null to allocate.
     * @param premultiplied passed to the image; without alpha it has no effect.
     * @return an RGB image.
     */
    public static BufferedImage createRGBByte(int width, int height, byte[] data, boolean premultiplied) {
        return createComponentByte(width, height, data, ColorSpace.CS_sRGB, 3, false, premultiplied);
    }

    /**
     * @param width the image width.
     * @param height the image height.
     * @param data red, green, blue and alpha bytes per pixel, or null to allocate.
     * @param premultiplied true when the colors are premultiplied by alpha.
     * @return an RGBA image.
     */
    public static BufferedImage createRGBAByte(int width, int height, byte[] data, boolean premultiplied) {
        return createComponentByte(width, height, data, ColorSpace.CS_sRGB, 4, true, premultiplied);
    }

    /**
     * @param width the image width.
     * @param height the image height.
     * @param data the pixels, 8 per byte, most significant bit first, 0 black and 1 white, or
     *        null to allocate.
     * @param premultiplied passed to the image; without alpha it has no effect.
     * @return a black and white image.
     */
    public static BufferedImage createBinaryByte(int width, int height, byte[] data, boolean premultiplied) {
        int rowBytes = (width + 7) / 8;
        if (data == null) data = new byte[rowBytes * height];
        IndexColorModel cm = new IndexColorModel(1, 2, new byte[] {0, (byte)255}, new byte[] {0, (byte)255},
                new byte[] {0, (byte)255});
        WritableRaster raster = Raster.createPackedRaster(new DataBufferByte(data, rowBytes * height), width, height,
                1, new Point(0, 0));
        return new BufferedImage(cm, raster, premultiplied, null);
    }

    private static BufferedImage createComponentByte(int width, int height, byte[] data, int colorSpace, int bands,
            boolean alpha, boolean premultiplied) {
        if (data == null) data = new byte[width * height * bands];
        int[] offsets = new int[bands];
        for (int i = 0; i < bands; i++) offsets[i] = i;
        ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(colorSpace), alpha, premultiplied,
                alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(data, data.length), width, height,
                width * bands, bands, offsets, new Point(0, 0));
        return new BufferedImage(cm, raster, premultiplied, null);
    }
}
