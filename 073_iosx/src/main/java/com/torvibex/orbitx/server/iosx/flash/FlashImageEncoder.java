package com.torvibex.orbitx.server.iosx.flash;

import com.flagstone.transform.Background;
import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.Place2;
import com.flagstone.transform.ShowFrame;
import com.flagstone.transform.image.ImageTag;
import com.flagstone.transform.shape.DefineShape3;
import com.flagstone.transform.util.image.ImageDecoder;
import com.flagstone.transform.util.image.ImageRegistry;
import com.flagstone.transform.util.image.ImageShape;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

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
     * decoded by the flagstone image decoder of its type.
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
        final Movie movie = new Movie();
        // -- prepare image data
        final ImageDecoder imageWriter = ImageRegistry.getImageProvider("image/" + type.toLowerCase());
        imageWriter.read(new ByteArrayInputStream(input));
        // Add a bitmap object containing the image.
        final int imageId = 1;
        // The shape's fill refers to the bitmap by imageId, so the bitmap must be added to the
        // movie before the shape.
        final ImageTag bitmap = imageWriter.defineImage(imageId);
        final int shapeId = 2;
        final DefineShape3 backgroundShape = (DefineShape3) new ImageShape()
                .defineShape(shapeId, bitmap, 0, 0, null);
        // Only red, green and blue are passed here, so this background carries no alpha.
        final com.flagstone.transform.datatype.Color c = new com.flagstone.transform.datatype.Color(bgcolor.getRed(), bgcolor.getGreen(),
                bgcolor.getBlue());
        final MovieHeader header = new MovieHeader();
        header.setFrameRate((float) 1.0);
        // With x = y = 0 and no outline, the stage is exactly the image size in twips.
        header.setFrameSize(backgroundShape.getBounds());
        movie.add(header);
        movie.add(new Background(c));
        movie.add(bitmap);
        movie.add(backgroundShape);
        // Places the shape on layer 1 at the origin. One ShowFrame at one frame per second makes a
        // single-frame picture.
        movie.add(Place2.show(shapeId, 1, 0, 0));
        movie.add(ShowFrame.getInstance());
        return encode(movie);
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
        final Movie movie = new Movie();
        // -- is this a transparent image (alpha==0)
        final boolean transparent
                = bgcolor.getAlpha() == 0;
        // -- prepare image data (palette optimization)
        final FSImageConstructor2 imageWriter
                = new FSImageConstructor2(pixels, width, height, transparent);
        // Add a bitmap object containing the image.
        final int imageId = 1;
        final ImageTag bitmap = imageWriter.defineImage(imageId);
        final int shapeId = 2;
        final DefineShape3 backgroundShape = imageWriter
                .defineEnclosingShape(shapeId, imageId, 0, 0, null);
        final com.flagstone.transform.datatype.Color c = new com.flagstone.transform.datatype.Color(bgcolor.getRed(), bgcolor.getGreen(),
                bgcolor.getBlue(), bgcolor.getAlpha());
        final MovieHeader header = new MovieHeader();
        header.setFrameRate((float) 1.0);
        header.setFrameSize(backgroundShape.getBounds());
        movie.add(header);
        movie.add(new Background(c));
        movie.add(bitmap);
        movie.add(backgroundShape);
        movie.add(Place2.show(shapeId, 1, 0, 0));
        movie.add(ShowFrame.getInstance());
        return encode(movie);
    }
    /* The SWF bytes of a movie. */
    private static byte[] encode(final Movie movie) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        movie.encodeToStream(out);
        return out.toByteArray();
    }
    private FlashImageEncoder() {
    }
}
