package com.torvibex.tool.image.util;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.image.raster.RasterCursor;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Image utilities: JPEG coding, conversion, resizing, rotation and pixel array tools. Pixel
 * arrays hold one ARGB int per pixel, row by row.
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * Copies a rectangle of pixels between rasters with the same band count.
     * @param source the source raster.
     * @param x the left column in the source.
     * @param y the top row in the source.
     * @param width the rectangle width.
     * @param height the rectangle height.
     * @param target the target raster.
     * @param tx the left column in the target.
     * @param ty the top row in the target.
     */
    public static void copyRasterPart(ImageSampleRaster source, int x, int y, int width, int height,
            ImageSampleRaster target, int tx, int ty) {
        RasterCursor sc = source.createCursor();
        RasterCursor tc = target.createCursor();
        for (int j = 0; j < height; j++) {
            sc.setPosition(x, y + j);
            tc.setPosition(tx, ty + j);
            for (int i = 0; i < width; i++) {
                target.copyPixel(tc, source, sc);
                sc.next();
                tc.next();
            }
        }
    }

    /**
     * Converts a rectangle of an image to ARGB colors through its color model.
     * @param image the image.
     * @param x the left column.
     * @param y the top row.
     * @param width the rectangle width.
     * @param height the rectangle height.
     * @param argb receives width * height colors.
     * @throws Exception if reading fails.
     */
    public static void defaultRawToARGB(StandardImage image, int x, int y, int width, int height, int[] argb)
            throws Exception {
        ImageSampleRaster raster = image.grab(x, y, width, height);
        try {
            BufferedImages.toARGB(raster, argb);
        }
        finally {
            raster.close();
        }
    }

    /**
     * @param data the array holding JPEG data.
     * @param offset the start of the data.
     * @param length the length of the data.
     * @return the decoded image.
     * @throws Exception if the data cannot be decoded.
     */
    public static BufferedImage decodeJPEG(byte[] data, int offset, int length) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data, offset, length));
        if (image == null) throw new RuntimeException("ImageUtil : Unable to decode " + length + " bytes of JPEG");
        return image;
    }

    /**
     * Encodes an image as JPEG; alpha is dropped.
     * @param image the image.
     * @param quality the quality, 0 to 1.
     * @param out the stream to write to, left open.
     * @throws Exception if encoding fails.
     */
    public static void encodeJPEG(BufferedImage image, float quality, OutputStream out) throws Exception {
        if (image.getColorModel().hasAlpha() || image.getType() == BufferedImage.TYPE_CUSTOM)
            image = toBufferedImage(image, false);
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) throw new RuntimeException("ImageUtil : No JPEG encoder");
        ImageWriter writer = writers.next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        try {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(Math.max(0f, Math.min(1f, quality)));
            writer.write(null, new IIOImage(image, null, null), param);
        }
        finally {
            writer.dispose();
            ios.close();
        }
    }

    /**
     * @param gamma the gamma.
     * @return the 256 levels raised to the gamma, 0 to 255.
     */
    public static int[] gammaTable256(double gamma) {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) table[i] = (int)Math.round(255.0 * Math.pow(i / 255.0, gamma));
        return table;
    }

    /**
     * Reads the size of an image file without decoding its pixels where the format allows.
     * @param fileName the file name.
     * @return the size.
     * @throws Exception if the size cannot be read.
     */
    public static Dimension getImageSize(String fileName) throws Exception {
        if (fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg")) {
            Dimension d = CheckJPEGSize.getSize(fileName);
            if (d != null) return d;
        }
        ImageInputStream in = ImageIO.createImageInputStream(new File(fileName));
        if (in != null) {
            try {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
                if (readers.hasNext()) {
                    ImageReader reader = readers.next();
                    try {
                        reader.setInput(in);
                        return new Dimension(reader.getWidth(0), reader.getHeight(0));
                    }
                    finally {
                        reader.dispose();
                    }
                }
            }
            finally {
                in.close();
            }
        }
        I_ImageReader reader = ImageReadManager.read(fileName);
        if (reader == null) throw new RuntimeException("ImageUtil : No image reader for '" + fileName + "'");
        try {
            reader.open(fileName);
            ImageInfo info = reader.getImageInfo(0);
            return new Dimension(info.getWidth(), info.getHeight());
        }
        finally {
            reader.close();
        }
    }

    /**
     * Chooses the coarsest level, each halving the previous, whose scale is still at least the
     * scale wanted.
     * @param scale the scale wanted (1 full resolution).
     * @param levelCount the number of levels.
     * @return the level.
     */
    public static int getLevelBestQuality(double scale, int levelCount) {
        int level = 0;
        double s = 1.0;
        while (level + 1 < levelCount && s * 0.5 >= scale) {
            s *= 0.5;
            level++;
        }
        return level;
    }

    /**
     * @param argb the pixels.
     * @param width the width.
     * @param height the height.
     * @param background the background color.
     * @return true when all pixels are the background color.
     */
    public static boolean isEmpty(int[] argb, int width, int height, int background) {
        for (int i = 0, n = width * height; i < n; i++)
            if (argb[i] != background) return false;
        return true;
    }

    /**
     * Measures the margins of background color around the pixels.
     * @param argb the pixels.
     * @param width the width.
     * @param height the height.
     * @param background the background color.
     * @return the top, bottom, left and right margins in pixels.
     */
    public static int[] trim(int[] argb, int width, int height, int background) {
        int top = 0;
        while (top < height && rowIs(argb, width, top, background)) top++;
        int bottom = 0;
        while (bottom < height - top && rowIs(argb, width, height - 1 - bottom, background)) bottom++;
        int left = 0;
        while (left < width && columnIs(argb, width, height, left, background)) left++;
        int right = 0;
        while (right < width - left && columnIs(argb, width, height, width - 1 - right, background)) right++;
        return new int[] {top, bottom, left, right};
    }

    private static boolean rowIs(int[] argb, int width, int row, int color) {
        for (int i = 0; i < width; i++)
            if (argb[row * width + i] != color) return false;
        return true;
    }

    private static boolean columnIs(int[] argb, int width, int height, int column, int color) {
        for (int j = 0; j < height; j++)
            if (argb[j * width + column] != color) return false;
        return true;
    }

    /**
     * Resizes an image.
     * @param image the image.
     * @param width the new width.
     * @param height the new height.
     * @param smooth true for smooth (bilinear) resizing, false for the nearest pixel.
     * @return the resized image.
     */
    public static BufferedImage resize(BufferedImage image, int width, int height, boolean smooth) {
        int type = image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage out = new BufferedImage(width, height, type);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, smooth ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        if (smooth) g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return out;
    }

    /**
     * Resizes pixels with bilinear interpolation of each color component.
     * @param source the source pixels.
     * @param sourceWidth the source width.
     * @param sourceHeight the source height.
     * @param target receives the resized pixels.
     * @param width the target width.
     * @param height the target height.
     */
    public static void resize(int[] source, int sourceWidth, int sourceHeight, int[] target, int width, int height) {
        double fx = (double)sourceWidth / width;
        double fy = (double)sourceHeight / height;
        for (int j = 0; j < height; j++) {
            double sy = Math.max(0, (j + 0.5) * fy - 0.5);
            int y0 = Math.min((int)sy, sourceHeight - 1);
            int y1 = Math.min(y0 + 1, sourceHeight - 1);
            double wy = sy - y0;
            for (int i = 0; i < width; i++) {
                double sx = Math.max(0, (i + 0.5) * fx - 0.5);
                int x0 = Math.min((int)sx, sourceWidth - 1);
                int x1 = Math.min(x0 + 1, sourceWidth - 1);
                double wx = sx - x0;
                int p00 = source[y0 * sourceWidth + x0];
                int p10 = source[y0 * sourceWidth + x1];
                int p01 = source[y1 * sourceWidth + x0];
                int p11 = source[y1 * sourceWidth + x1];
                int p = 0;
                for (int shift = 0; shift < 32; shift += 8) {
                    double top = ((p00 >>> shift) & 0xFF) * (1 - wx) + ((p10 >>> shift) & 0xFF) * wx;
                    double bottom = ((p01 >>> shift) & 0xFF) * (1 - wx) + ((p11 >>> shift) & 0xFF) * wx;
                    int v = (int)Math.round(top * (1 - wy) + bottom * wy);
                    p |= Math.min(255, Math.max(0, v)) << shift;
                }
                target[j * width + i] = p;
            }
        }
    }

    /**
     * @param image the image.
     * @return the image turned a quarter clockwise.
     */
    public static BufferedImage rotate90(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        BufferedImage out = new BufferedImage(h, w, rotatedType(image));
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) out.setRGB(h - 1 - y, x, image.getRGB(x, y));
        return out;
    }

    /**
     * @param image the image.
     * @return the image turned half a turn.
     */
    public static BufferedImage rotate180(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        BufferedImage out = new BufferedImage(w, h, rotatedType(image));
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) out.setRGB(w - 1 - x, h - 1 - y, image.getRGB(x, y));
        return out;
    }

    /**
     * @param image the image.
     * @return the image turned three quarters clockwise.
     */
    public static BufferedImage rotate270(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        BufferedImage out = new BufferedImage(h, w, rotatedType(image));
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) out.setRGB(y, w - 1 - x, image.getRGB(x, y));
        return out;
    }

    private static int rotatedType(BufferedImage image) {
        return image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
    }

    /**
     * Converts an image to a buffered image with alpha, waiting for it to load.
     * @param image the image, or null.
     * @return the image itself when it is a buffered image, else a buffered copy; null for null.
     */
    public static BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage) return (BufferedImage)image;
        return toBufferedImage(image, true);
    }

    /**
     * Converts an image to a buffered image with or without alpha, waiting for it to load.
     * @param image the image, or null.
     * @param alpha true for an image with alpha.
     * @return the image itself when it is a buffered image of that kind, else a copy; null for
     *         null or for an image that does not load.
     */
    public static BufferedImage toBufferedImage(Image image, boolean alpha) {
        if (image == null) return null;
        if (image instanceof BufferedImage) {
            BufferedImage b = (BufferedImage)image;
            if (alpha && b.getType() == BufferedImage.TYPE_INT_ARGB) return b;
            if (!alpha && b.getType() == BufferedImage.TYPE_INT_RGB) return b;
        }
        else Tracker.trackImage(image);
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        if (w <= 0 || h <= 0) return null;
        BufferedImage out = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return out;
    }

    /**
     * Turns pixels gray in place, keeping alpha.
     * @param argb the pixels.
     * @param width the width.
     * @param height the height.
     */
    public static void toGrayscale(int[] argb, int width, int height) {
        toGrayscale(argb, width, height, null);
    }

    /**
     * Turns pixels gray in place, keeping alpha, and maps the gray levels through a table.
     * @param argb the pixels.
     * @param width the width.
     * @param height the height.
     * @param table 256 output levels for the gray levels, or null.
     */
    public static void toGrayscale(int[] argb, int width, int height, int[] table) {
        for (int i = 0, n = width * height; i < n; i++) {
            int p = argb[i];
            int g = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114 + 500) / 1000;
            if (table != null) g = table[g];
            argb[i] = (p & 0xFF000000) | (g << 16) | (g << 8) | g;
        }
    }
}
