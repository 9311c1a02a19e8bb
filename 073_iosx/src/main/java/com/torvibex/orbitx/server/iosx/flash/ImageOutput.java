package com.torvibex.orbitx.server.iosx.flash;

import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.ImageRGB24;
import com.torvibex.tool.image.images.WrapperIntArray;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Writes raw ARGB pixels to a stream in an image format chosen by MIME type.
 */
public final class ImageOutput {

    private static boolean writeFormat(final String format,
            final int[] data, final int width, final int height,
            final Color c, final OutputStream out)
                throws Exception {
        final Properties props = new Properties();
        props.setProperty("type", format);
        final I_ImageWriter writer
                = ImageWriteManager.createWriter("dummy." + format);
        if (writer == null) {
            return false;
        }
        // A missing writer or one without stream support gives false rather than an exception.
        if (!writer.canWriteStream(format)) {
            return false;
        }
        StandardImage gImg;
        gImg = new WrapperIntArray(data, width, height);

        // only gif and png keep a transparent color, other images are flattened to RGB
        if ((format.equalsIgnoreCase("gif") || format.equalsIgnoreCase("png"))
                && c.getAlpha() == 0) {
            ImageWriteManager.setTransparentColor(props, c);
        } else {
            gImg = ImageRGB24.create(gImg);
        }
        final WriteStatus status = writer.writeStream(out, gImg, props, null);
        // A null status means success; any returned status gives false.
        return status == null;

    }
    public final static String MIME_PNG = "image/png";
    public final static String MIME_JPEG = "image/jpeg";
    public final static String MIME_GIF = "image/gif";
    public final static String MIME_BMP = "image/bmp";
    public final static String MIME_SWF = "image/swf";

    /**
     * This method generates a specified format image picture
     * from raw pixels.
     * @param mimetype The MIME type of the output image
     * @param pixels The image pixels encoded as 4 bytes integers, ARGB=>A(31..24),R(23..16),G(15..8),B(7..0)
     * @param width The image's width
     * @param height The image's height
     * @param bgcolor The image's background color
     * @param out The stream to write the encoded image to
     * @return True if all was done properly
     */
    public static boolean write(final String mimetype,
            final int[] pixels, final int width, final int height,
            final Color bgcolor,
            final OutputStream out) throws Exception {

        // Comparisons are case-sensitive, so pass one of the MIME_ constants, as getMIMEType
        // returns.
        if (mimetype.equals(MIME_PNG)) {
            return writeFormat("png", pixels, width, height, bgcolor, out);
        } else if (mimetype.equals(MIME_JPEG)) {
            return writeFormat("jpg", pixels, width, height, bgcolor, out);
        } else if (mimetype.equals(MIME_GIF)) {
            return writeFormat("gif", pixels, width, height, bgcolor, out);
        } else if (mimetype.equals(MIME_BMP)) {
            return writeFormat("bmp", pixels, width, height, bgcolor, out);
        } else if (mimetype.equals(MIME_SWF)) {
            // This path returns true once the bytes are written, and errors surface as exceptions.
            // JPEG bitmaps inside the SWF come back through write with MIME_JPEG, never MIME_SWF,
            // so this does not recurse.
            out.write(FlashImageEncoder.encodeFast(pixels, width, height, bgcolor));
            return true;
        } else {
            throw new IllegalArgumentException(
                    "ImageOutput : Unsupported image MIME type '" + mimetype + "'");
        }
    }
    /**
     * Returns MIME type for a format. It is accepted the values PNG, JPEG,
     * JPG, GIF, BMP, SWF and their MIME types (not case sensitive).
     * @param format The type of image
     * @return The MIME type associate to this format, or the JPEG MIME type if unknown
     */
    public static String getMIMEType(final String format) {
        String mimeType = null;

        if (format.equalsIgnoreCase("jpg")) {
            mimeType = ImageOutput.MIME_JPEG;
        } else if (format.equalsIgnoreCase("jpeg")) {
            mimeType = ImageOutput.MIME_JPEG;
        } else if (format.equalsIgnoreCase("gif")) {
            mimeType = ImageOutput.MIME_GIF;
        } else if (format.equalsIgnoreCase("bmp")) {
            mimeType = ImageOutput.MIME_BMP;
        } else if (format.equalsIgnoreCase("swf")) {
            mimeType = ImageOutput.MIME_SWF;
        } else if (format.equalsIgnoreCase("png")) {
            mimeType = ImageOutput.MIME_PNG;
        } else if (format.equalsIgnoreCase("image/png")) {
            mimeType = ImageOutput.MIME_PNG;
        } else if (format.equalsIgnoreCase("image/jpeg")) {
            mimeType = ImageOutput.MIME_JPEG;
        } else if (format.equalsIgnoreCase("image/gif")) {
            mimeType = ImageOutput.MIME_GIF;
        } else if (format.equalsIgnoreCase("image/bmp")) {
            mimeType = ImageOutput.MIME_BMP;
        } else if (format.equalsIgnoreCase("image/swf")) {
            mimeType = ImageOutput.MIME_SWF;

        } else {
            // Unknown formats are logged and mapped to JPEG, so the result is never null.
            Message.print("ImageOutput", "Image format type '" + format + "' not known");
            mimeType = ImageOutput.MIME_JPEG;
        }
        return mimeType;
    }
    private ImageOutput() {
    }
}
