/*
 * Builds a single north-up mosaic from several georeferenced images. The constructor finds the
 * world bounds of every image corner and lays a grid of square pixels over them. For each image it
 * keeps the inverse transform and the box of mosaic pixels that the image covers. grab first fills
 * the request with the transparent value, or 0. It then goes through the images in array order,
 * cuts the request down to each image's box and reads only the source window under it. copy writes
 * the nearest source pixel into each covered mosaic pixel, so later images overwrite earlier ones.
 * close closes the images and sets the array to null.
 */
package com.torvibex.orbit.tool.image;

import com.torvibex.orbit.tool.image.database.ImageObject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Properties;

/**
 * A mosaic of georeferenced images: one north-up image covering them all, whose pixels take the
 * value of the last image found at their center (nearest neighbour). The properties may give
 * "FixedPixelSize", the world size of a mosaic pixel (else the pixel size of the reference image),
 * and "TransparentColor", a sample value: a source pixel whose bands all have it is not copied,
 * and the parts of the mosaic no image covers get it.
 */
public final class GroupedImage implements StandardImage {

    /**
     * Set to null by close, which makes a second close return at once.
     */
    private StandardImage[] images;
    /**
     * For each image, the map from world coordinates back to its source pixels.
     */
    private final AffineTransform[] inverses;
    /**
     * For each image, {minX, minY, maxX, maxY} in mosaic pixels; grab uses the max values as
     * exclusive limits.
     */
    private final int[][] pixelBounds;
    private final ImageSampleModel sampleModel;
    private final ImageColorModel colorModel;
    /**
     * Maps a mosaic pixel to the world: x = minX + col·size and y = maxY − row·size, so row 0 is
     * the top edge.
     */
    private final AffineTransform geoTransform;
    private final int width;
    private final int height;
    /**
     * Null only when "TransparentColor" is absent; when it is set, transparent source pixels are
     * skipped and the fill uses this value.
     */
    private final Double transparent;

    /**
     * @param images The images, drawn in array order
     * @param transforms Transform from the pixels of each image to world coordinates
     * @param referenceIndex Index of the image whose sample and color models the mosaic uses
     * @param properties "FixedPixelSize" and "TransparentColor", both optional
     * @throws NoninvertibleTransformException If a transform cannot be inverted
     */
    public GroupedImage(StandardImage[] images, AffineTransform[] transforms, int referenceIndex, Properties properties)
            throws NoninvertibleTransformException {
        // At least one image is needed, with exactly one transform per image.
        if ((images.length == 0) || (images.length != transforms.length)) {
            throw new IllegalArgumentException("GroupedImage : " + images.length + " images for " + transforms.length + " transforms");
        }
        this.images = images;
        this.sampleModel = images[referenceIndex].getSampleModel();
        this.colorModel = images[referenceIndex].getColorModel();
        String transparentText = properties.getProperty("TransparentColor");
        this.transparent = (transparentText == null) ? null : Double.valueOf(Numbers.getDouble(transparentText, 0.0));
        double pixelSize = Numbers.getDouble(properties.getProperty("FixedPixelSize"), 0.0);
        // A missing, zero or negative fixed size falls back to the pixel size of the reference
        // image's transform.
        if (pixelSize <= 0.0) pixelSize = ImageObject.getPixelSize(transforms[referenceIndex]);
        // World bounds of all images
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        Point2D.Double corner = new Point2D.Double();
        for (int i = 0; i < images.length; i++) {
            for (int c = 0; c < 4; c++) {
                // Bit 0 of c chooses x = 0 or width and bit 1 chooses y = 0 or height: c = 0..3
                // gives (0,0), (w,0), (0,h), (w,h), which are pixel edges rather than centers.
                corner.setLocation(((c & 1) == 0) ? 0 : images[i].getWidth(), ((c & 2) == 0) ? 0 : images[i].getHeight());
                transforms[i].transform(corner, corner);
                minX = Math.min(minX, corner.x);
                minY = Math.min(minY, corner.y);
                maxX = Math.max(maxX, corner.x);
                maxY = Math.max(maxY, corner.y);
            }
        }
        // An extent of 100.5 with pixel size 0.5 gives 201; the 1e-9 stops a quotient such as
        // 201.0000000001 from rounding up to 202. Both sizes are at least 1.
        this.width = Math.max(1, (int) Math.ceil((maxX - minX) / pixelSize - 1e-9));
        this.height = Math.max(1, (int) Math.ceil((maxY - minY) / pixelSize - 1e-9));
        this.geoTransform = new AffineTransform(pixelSize, 0.0, 0.0, -pixelSize, minX, maxY);
        // Inverse transforms and the mosaic pixels each image covers
        this.inverses = new AffineTransform[images.length];
        this.pixelBounds = new int[images.length][];
        // Maps world coordinates to mosaic pixels, so image corners can be placed on the mosaic
        // grid.
        AffineTransform toMosaic = geoTransform.createInverse();
        for (int i = 0; i < images.length; i++) {
            inverses[i] = transforms[i].createInverse();
            int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
            for (int c = 0; c < 4; c++) {
                corner.setLocation(((c & 1) == 0) ? 0 : images[i].getWidth(), ((c & 2) == 0) ? 0 : images[i].getHeight());
                transforms[i].transform(corner, corner);
                toMosaic.transform(corner, corner);
                // Floor on the minimum and ceil on the maximum widen the box to whole pixels, so
                // partly covered pixels are included.
                b[0] = Math.min(b[0], (int) Math.floor(corner.x));
                b[1] = Math.min(b[1], (int) Math.floor(corner.y));
                b[2] = Math.max(b[2], (int) Math.ceil(corner.x));
                b[3] = Math.max(b[3], (int) Math.ceil(corner.y));
            }
            pixelBounds[i] = b;
        }
        Message.print("GroupedImage", "Mosaic of " + images.length + " images, " + width + "x" + height + " pixels of size " + pixelSize);
    }

    @Override
    public final int getWidth() {
        return width;
    }

    @Override
    public final int getHeight() {
        return height;
    }

    @Override
    public final ImageSampleModel getSampleModel() {
        return sampleModel;
    }

    @Override
    public final ImageColorModel getColorModel() {
        return colorModel;
    }

    @Override
    public final AffineTransform getGeoTransform() {
        return new AffineTransform(geoTransform);
    }

    @Override
    public final ImageSampleRaster grab(int x, int y, int w, int h) throws Exception {
        ImageSampleRaster target = sampleModel.createRaster(w, h, colorModel);
        SpecialSamples specials = colorModel.getSpecialSamples();
        int bands = sampleModel.getSamplesPerPixel();
        RasterCursor tc = target.createCursor();
        // Every band of every requested pixel starts at the transparent value, or 0 without one,
        // so areas no image covers keep it.
        SampleValue value = SampleValue.create((transparent == null) ? 0.0 : transparent.doubleValue());
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                tc.setPosition(i, j);
                for (int b = 0; b < bands; b++) target.setSample(tc, b, value, specials);
            }
        }
        Point2D.Double point = new Point2D.Double();
        // Array order decides precedence: in overlaps, the last image that has a non-transparent
        // pixel at a center wins.
        for (int k = 0; k < images.length; k++) {
            int[] b = pixelBounds[k];
            // Part of the request the image covers
            int x0 = Math.max(x, b[0]), y0 = Math.max(y, b[1]);
            int x1 = Math.min(x + w, b[2]), y1 = Math.min(y + h, b[3]);
            if ((x0 >= x1) || (y0 >= y1)) continue;
            // Source pixels needed: the image of the corners of that part
            int sx0 = Integer.MAX_VALUE, sy0 = Integer.MAX_VALUE, sx1 = Integer.MIN_VALUE, sy1 = Integer.MIN_VALUE;
            // The transforms are affine, so the box around the four mapped corners holds every
            // source position of the part.
            for (int c = 0; c < 4; c++) {
                point.setLocation(((c & 1) == 0) ? x0 : x1, ((c & 2) == 0) ? y0 : y1);
                geoTransform.transform(point, point);
                inverses[k].transform(point, point);
                sx0 = Math.min(sx0, (int) Math.floor(point.x));
                sy0 = Math.min(sy0, (int) Math.floor(point.y));
                sx1 = Math.max(sx1, (int) Math.ceil(point.x));
                sy1 = Math.max(sy1, (int) Math.ceil(point.y));
            }
            // The window is clamped to the image; a part that falls wholly outside it reads
            // nothing.
            sx0 = Math.max(0, sx0);
            sy0 = Math.max(0, sy0);
            sx1 = Math.min(images[k].getWidth(), sx1);
            sy1 = Math.min(images[k].getHeight(), sy1);
            if ((sx0 >= sx1) || (sy0 >= sy1)) continue;
            // Only the needed source window is read, and it is closed in finally even if copy
            // fails.
            ImageSampleRaster source = images[k].grab(sx0, sy0, sx1 - sx0, sy1 - sy0);
            try {
                copy(source, sx0, sy0, k, target, x, y, x0, y0, x1, y1);
            } finally {
                source.close();
            }
        }
        return target;
    }

    /** Copies the source pixels found at the centers of the mosaic pixels of a part. */
    private void copy(ImageSampleRaster source, int sx0, int sy0, int k, ImageSampleRaster target, int x, int y,
                      int x0, int y0, int x1, int y1) {
        SpecialSamples sourceSpecials = source.getColorModel().getSpecialSamples();
        // Only the bands that both rasters have are tested.
        int bands = Math.min(source.getSampleModel().getSamplesPerPixel(), target.getSampleModel().getSamplesPerPixel());
        RasterCursor sc = source.createCursor();
        RasterCursor tc = target.createCursor();
        SampleValue value = SampleValue.create(0.0);
        Point2D.Double point = new Point2D.Double();
        for (int j = y0; j < y1; j++) {
            for (int i = x0; i < x1; i++) {
                // Pixel center → world → source pixel; the floor picks the nearest-neighbour
                // source pixel, and subtracting sx0, sy0 makes it relative to the grabbed window.
                point.setLocation(i + 0.5, j + 0.5);
                geoTransform.transform(point, point);
                inverses[k].transform(point, point);
                int px = (int) Math.floor(point.x) - sx0;
                int py = (int) Math.floor(point.y) - sy0;
                // Centers outside the window leave the pixel as it was, holding the fill or an
                // earlier image.
                if ((px < 0) || (py < 0) || (px >= source.getWidth()) || (py >= source.getHeight())) continue;
                sc.setPosition(px, py);
                if (transparent != null) {
                    boolean clear = true;
                    // The pixel is skipped only when every band equals the transparent value
                    // exactly; the loop stops at the first band that differs.
                    for (int b = 0; clear && (b < bands); b++) {
                        source.getSample(sc, b, value, sourceSpecials);
                        clear = value.getValue() == transparent.doubleValue();
                    }
                    if (clear) continue;
                }
                // Target positions are relative to the origin of the request, not to the whole
                // mosaic.
                target.copyPixel(tc.setPosition(i - x, j - y), source, sc);
            }
        }
    }

    @Override
    public final BufferedImage asBufferedImage() throws Exception {
        // The whole mosaic is read in one grab, and the raster is closed once it has been
        // converted.
        ImageSampleRaster raster = grab(0, 0, width, height);
        try {
            return BufferedImages.create(raster, true);
        } finally {
            raster.close();
        }
    }

    /**
     * Closes the images of the mosaic.
     */
    @Override
    public final void close(boolean flush) {
        if (images == null) return;
        for (StandardImage image : images) {
            image.close(flush);
        }
        images = null;
    }
}
