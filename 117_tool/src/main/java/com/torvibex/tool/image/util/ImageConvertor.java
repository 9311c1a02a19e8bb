/*
 * Computes a one-band float raster from an expression over several image files of equal size, and
 * writes it. convertSingleBand parses the expression, opens each file and checks its size against
 * the first. It takes the georeference from the properties or else from the first image, then
 * hands an ExpressionImage to ImageWriteManager.write. The writer pulls rectangles through grab,
 * which reads the same rectangle from every source and evaluates the function pixel by pixel into
 * a new raster. The sources stay open for the whole write and are closed in the finally block, so
 * an ExpressionImage is only usable inside that call.
 */
package com.torvibex.tool.image.util;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteOptions;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.ExpressionParser;
import com.torvibex.tool.image.sample.SampleFunction;
import com.torvibex.tool.image.sample.SampleFunctionContext;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Properties;

/**
 * Converts images with raster expressions.
 */
public final class ImageConvertor {

    private ImageConvertor() {
    }

    /**
     * Writes a one-band 32-bit float raster whose samples are an expression of the samples of
     * images of the same size ([Image0] the first image, see {@link ExpressionParser}). Pixels
     * whose result is not a normal sample get the missing-data sample
     * {@link WriteOptions#MISSING_VALUE_F}.
     * @param imageFiles the images, in the order the expression numbers them.
     * @param targetFile the raster to write.
     * @param expression the expression.
     * @param properties the write properties, with the georeference if any.
     * @return null when written, else why not.
     * @throws Exception if reading or writing fails.
     */
    public static WriteStatus convertSingleBand(String[] imageFiles, String targetFile, String expression,
            Properties properties) throws Exception {
        // Parsing comes before any file is opened, so if it throws there is nothing to close.
        SampleFunction function = ExpressionParser.parse(expression);
        FileImage[] images = new FileImage[imageFiles.length];
        try {
            for (int i = 0; i < images.length; i++) {
                images[i] = new FileImage(imageFiles[i]);
                // Each image is compared with the first, so i == 0 always passes. For example, a
                // 512x512 file followed by a 512x256 one throws at i = 1; images[1] is already
                // assigned, so the finally block closes both files.
                if (images[i].getWidth() != images[0].getWidth() || images[i].getHeight() != images[0].getHeight())
                    throw new IllegalArgumentException("ImageConvertor : Image '" + imageFiles[i] + "' has another size than '"
                            + imageFiles[0] + "'");
            }
            Message.print("ImageConvertor", "Computing '" + expression + "' into '" + targetFile + "'");
            // The copy keeps the caller's Properties unchanged when the transform is stored below.
            Properties p = new Properties();
            if (properties != null) p.putAll(properties);
            AffineTransform transform = ImageWriteManager.getTransform(p);
            // A transform already in the properties wins. Only when there is none is the first
            // image's transform copied in. With no files, the transform stays as given and the
            // image is 0 by 0.
            if (transform == null && images.length > 0) {
                transform = images[0].getGeoTransform();
                if (transform != null) ImageWriteManager.setTransform(p, transform);
            }
            return ImageWriteManager.write(targetFile, new ExpressionImage(images, function, transform), p, null);
        }
        finally {
            // This runs on success and on failure. Null entries are the files never opened because
            // an earlier open or size check threw.
            for (FileImage image : images)
                if (image != null) image.close(true);
        }
    }

    /** The image whose samples are the expression, computed as it is read. */
    private static final class ExpressionImage implements StandardImage {
        private static final ImageSampleModel SAMPLE_MODEL = new ImageSampleModel(1, 1, 108, 4, false);
        /**
         * The missing-data value declared here is the same one grab writes for results that are
         * not normal, so readers of the output can recognise those pixels.
         */
        private static final ImageColorModel COLOR_MODEL = new ImageColorModel(new String[] {"Gray"}, null, null,
                (double)WriteOptions.MISSING_VALUE_F, false);

        private final StandardImage[] images;
        private final SampleFunction function;
        private final AffineTransform transform;

        ExpressionImage(StandardImage[] images, SampleFunction function, AffineTransform transform) {
            this.images = images;
            this.function = function;
            this.transform = transform;
        }

        @Override
        public int getWidth() {
            return (images.length > 0) ? images[0].getWidth() : 0;
        }

        @Override
        public int getHeight() {
            return (images.length > 0) ? images[0].getHeight() : 0;
        }

        @Override
        public ImageSampleModel getSampleModel() {
            return SAMPLE_MODEL;
        }

        @Override
        public ImageColorModel getColorModel() {
            return COLOR_MODEL;
        }

        @Override
        public AffineTransform getGeoTransform() {
            // A copy is returned, so a caller changing it does not alter the transform used by
            // this image.
            return (transform != null) ? new AffineTransform(transform) : null;
        }

        @Override
        public ImageSampleRaster grab(int x, int y, int width, int height) throws Exception {
            ImageSampleRaster[] sources = new ImageSampleRaster[images.length];
            RasterCursor[] cursors = new RasterCursor[images.length];
            for (int i = 0; i < images.length; i++) {
                // Every source is grabbed over the same rectangle, so one (i, j) position
                // addresses the same pixel in all of them.
                sources[i] = images[i].grab(x, y, width, height);
                cursors[i] = sources[i].createCursor();
            }
            SampleFunctionContext context = new SampleFunctionContext(sources, cursors, null);
            ImageSampleRaster target = SAMPLE_MODEL.createRaster(width, height, COLOR_MODEL);
            RasterCursor c = target.createCursor();
            // One SampleValue is reused for every pixel; evaluate overwrites it each time.
            SampleValue v = SampleValue.create(0.0);
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    // All source cursors must be moved to the current pixel before evaluating,
                    // because the context reads the source samples at these cursors.
                    for (RasterCursor sc : cursors) sc.setPosition(i, j);
                    function.evaluate(context, v);
                    c.setPosition(i, j);
                    target.setFloat4(c, 0, v.isNormal() ? (float)v.getValue() : WriteOptions.MISSING_VALUE_F);
                }
            }
            // The source rasters are released once the target is filled; the caller owns the
            // returned target.
            for (ImageSampleRaster source : sources) source.close();
            return target;
        }

        @Override
        public BufferedImage asBufferedImage() throws Exception {
            // The whole image is computed as one raster, which is closed once the buffered image
            // has been built from it.
            ImageSampleRaster raster = grab(0, 0, getWidth(), getHeight());
            try {
                return BufferedImages.create(raster, true);
            }
            finally {
                raster.close();
            }
        }

        @Override
        public void close(boolean flush) {
            // The images are closed by convertSingleBand.
        }
    }
}
