package com.torvibex.orbitx.server.iosx.flash;

import com.flagstone.transform.FSColor;
import com.flagstone.transform.FSDefineObject;
import com.flagstone.transform.FSDefineShape3;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSPlaceObject2;
import com.flagstone.transform.FSSetBackgroundColor;
import com.flagstone.transform.FSShowFrame;
import com.flagstone.transform.util.FSImageConstructor;

import java.awt.Color;

/**
 * This class offers static methods for converting an image to a SWF
 * (Flash) picture with a single frame.
 */
public final class FlashImageEncoder {
    public static final String JPEG = "JPEG";
    public static final String PNG = "PNG";
    public static final String BMP = "BMP";
    /**
     * This method generates a SWF opaque picture file from an encoded image,
     * using FSImageConstructor.
     * @param type The image type (JPEG, PNG or BMP)
     * @param input The buffer that contains the encoded input image (as bmp,png or jpg)
     * @param width The image's width
     * @param height The image's height
     * @param bgcolor The image's background color
     */
    public static byte[] encodeSlow(final String type, final byte[] input, final int width, final int height, final Color bgcolor)
            throws Exception {
        if (!type.equals("JPEG") && !type.equals("PNG") && !type.equals("BMP"))
            throw new IllegalArgumentException(
                    "FlashImageEncoder : Invalid image type '" + type
                    + "', only 'JPEG','PNG' or 'BMP' are supported");
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException(
                    "FlashImageEncoder : Invalid image size (" + width + ","
                    + height + ")");
        // Create a movie
        final FSMovie movie = new FSMovie();
        // -- prepare image data
        final FSImageConstructor imageWriter = new FSImageConstructor(input);
        // Add a bitmap object containing the image.
        final int imageId = movie.newIdentifier();
        // The shape's fill refers to the bitmap by imageId, so the bitmap must be added to the
        // movie before the shape.
        final FSDefineObject bitmap = imageWriter.defineImage(imageId);
        final int shapeId = movie.newIdentifier();
        final FSDefineShape3 backgroundShape = imageWriter
                .defineEnclosingShape(shapeId, imageId, 0, 0, null);
        // Only red, green and blue are passed here, so this background carries no alpha.
        final FSColor c = new FSColor(bgcolor.getRed(), bgcolor.getGreen(),
                bgcolor.getBlue());
        movie.setFrameRate((float) 1.0);
        // With x = y = 0 and no outline, the stage is exactly the image size in twips.
        movie.setFrameSize(backgroundShape.getBounds());
        movie.add(new FSSetBackgroundColor(c));
        movie.add(bitmap);
        movie.add(backgroundShape);
        // Places the shape on layer 1 at the origin. One ShowFrame at one frame per second makes a
        // single-frame picture.
        movie.add(new FSPlaceObject2(shapeId, 1, 0, 0));
        movie.add(new FSShowFrame());
        return movie.encode();
    }
    /**
     * This method generates a SWF picture file from raw pixels<br>
     * <ul>
     * <li>
     * Images with at most 256 colors use an indexed palette
     * (with alpha for transparent images)
     * </li>
     * <li>
     * Other images use JPEG when opaque, 32-bit RGBA when transparent
     * </li>
     * </ul>
     * @param pixels raw ARGB pixels
     * @param width image's width
     * @param height image's height
     * @param bgcolor The image's background color, a zero alpha marks a transparent image
     * @return SWF (Flash object file)
     * @throws Exception
     */
    public static byte[] encodeFast(final int[] pixels, final int width,
            final int height, final Color bgcolor)
            throws Exception {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException(
                    "FlashImageEncoder : Invalid image size (" + width + ","
                    + height + ")");
        }
        // Create a movie
        final FSMovie movie = new FSMovie();
        // -- is this a transparent image (alpha==0)
        final boolean transparent
                = bgcolor.getAlpha() == 0;
        // -- prepare image data (palette optimization)
        final FSImageConstructor2 imageWriter
                = new FSImageConstructor2(pixels, width, height, transparent);
        // Add a bitmap object containing the image.
        final int imageId = movie.newIdentifier();
        final FSDefineObject bitmap = imageWriter.defineImage(imageId);
        final int shapeId = movie.newIdentifier();
        final FSDefineShape3 backgroundShape = imageWriter
                .defineEnclosingShape(shapeId, imageId, 0, 0, null);
        final FSColor c = new FSColor(bgcolor.getRed(), bgcolor.getGreen(),
                bgcolor.getBlue(), bgcolor.getAlpha());
        movie.setFrameRate((float) 1.0);
        movie.setFrameSize(backgroundShape.getBounds());
        movie.add(new FSSetBackgroundColor(c));
        movie.add(bitmap);
        movie.add(backgroundShape);
        movie.add(new FSPlaceObject2(shapeId, 1, 0, 0));
        movie.add(new FSShowFrame());
        return movie.encode();
    }
    private FlashImageEncoder() {
    }
}
