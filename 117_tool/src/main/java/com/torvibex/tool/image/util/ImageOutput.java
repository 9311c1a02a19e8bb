package com.torvibex.tool.image.util;

import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.ImageARGB32;
import com.torvibex.tool.image.images.ImageRGB24;
import com.torvibex.tool.image.images.RawIntARGBImage;
import com.torvibex.tool.image.images.WrapperIntArray;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Writes images to streams in a format given by MIME type, as web services answer them.
 */
public final class ImageOutput {

    private ImageOutput() {
    }

    /**
     * @param format a format: a MIME type ("image/png") or a file extension ("png", "jpg").
     * @return its MIME type; "image/jpeg" for "jpg" and "jpeg".
     */
    public static String getMIMEType(String format) {
        if (format == null) return null;
        String f = format.trim().toLowerCase();
        if (f.contains("/")) return f.equals("image/jpg") ? "image/jpeg" : f;
        if (f.equals("jpg") || f.equals("jpeg")) return "image/jpeg";
        if (f.equals("tif")) return "image/tiff";
        return "image/" + f;
    }

    /**
     * Writes an image. JPEG is written with the quality; formats with transparency keep alpha
     * when the background is fully transparent, and every other image is drawn over the
     * background first.
     * @param mimeType the MIME type (or format) to write.
     * @param image the image.
     * @param quality the JPEG quality, 1 to 100.
     * @param background the background color.
     * @param out the stream, left open.
     * @return false when no writer writes the format to a stream or the writer refused.
     * @throws Exception if writing fails.
     */
    public static boolean write(String mimeType, StandardImage image, int quality, Color background, OutputStream out)
            throws Exception {
        String mime = getMIMEType(mimeType);
        String format = mime.substring(mime.indexOf('/') + 1);
        if (format.equals("jpeg")) format = "jpg";
        boolean keepAlpha = (format.equals("png") || format.equals("gif")) && background != null
                && background.getAlpha() == 0;
        if (!keepAlpha && background != null) image = flatten(image, background);
        if (format.equals("jpg")) {
            ImageUtil.encodeJPEG(ImageRGB24.create(image).asBufferedImage(), Math.max(1, Math.min(100, quality)) / 100f, out);
            return true;
        }
        I_ImageWriter writer = ImageWriteManager.createWriter("dummy." + format);
        if (writer == null || !writer.canWriteStream(format)) {
            Message.printError("ImageOutput", "No stream writer for '" + mimeType + "'");
            return false;
        }
        Properties properties = new Properties();
        properties.setProperty("type", format);
        properties.setProperty("quality", "" + quality);
        if (keepAlpha) ImageWriteManager.setTransparentColor(properties, background);
        else image = ImageRGB24.create(image);
        WriteStatus status = writer.writeStream(out, image, properties, null);
        if (status != null) Message.printError("ImageOutput", "Unable to write '" + mimeType + "': " + status);
        return status == null;
    }

    /* The image drawn over an opaque background. */
    private static StandardImage flatten(StandardImage image, Color background) throws Exception {
        RawIntARGBImage argb = ImageARGB32.create(image);
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        argb.grabIntARGB(0, 0, w, h, pixels);
        int br = background.getRed();
        int bg = background.getGreen();
        int bb = background.getBlue();
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int a = p >>> 24;
            if (a == 255) continue;
            int r = (((p >> 16) & 0xFF) * a + br * (255 - a)) / 255;
            int g = (((p >> 8) & 0xFF) * a + bg * (255 - a)) / 255;
            int b = ((p & 0xFF) * a + bb * (255 - a)) / 255;
            pixels[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        return new WrapperIntArray(pixels, w, h);
    }
}
