package com.torvibex.tool.image.util;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.SinglePixelPackedSampleModel;

/**
 * Reads ARGB pixels of buffered images, directly from the pixel array for int RGB and ARGB
 * images.
 */
public final class FastPixelGrabber {

    private FastPixelGrabber() {
    }

    /**
     * Reads a rectangle of pixels, as {@link BufferedImage#getRGB(int, int, int, int, int[], int, int)}.
     * @param image the image.
     * @param x the left column.
     * @param y the top row.
     * @param width the rectangle width.
     * @param height the rectangle height.
     * @param argb receives the colors.
     * @param offset the index in the array of the first pixel.
     * @param scan the array length of a row.
     */
    public static void getRGB(BufferedImage image, int x, int y, int width, int height, int[] argb, int offset,
            int scan) {
        int type = image.getType();
        if ((type == BufferedImage.TYPE_INT_ARGB || type == BufferedImage.TYPE_INT_RGB)
                && image.getRaster().getDataBuffer() instanceof DataBufferInt
                && image.getRaster().getSampleModel() instanceof SinglePixelPackedSampleModel
                && image.getRaster().getParent() == null) {
            int[] data = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
            int stride = ((SinglePixelPackedSampleModel)image.getRaster().getSampleModel()).getScanlineStride();
            int alpha = (type == BufferedImage.TYPE_INT_RGB) ? 0xFF000000 : 0;
            for (int j = 0; j < height; j++) {
                int s = (y + j) * stride + x;
                int t = offset + j * scan;
                if (alpha == 0) System.arraycopy(data, s, argb, t, width);
                else for (int i = 0; i < width; i++) argb[t + i] = data[s + i] | alpha;
            }
            return;
        }
        image.getRGB(x, y, width, height, argb, offset, scan);
    }
}
