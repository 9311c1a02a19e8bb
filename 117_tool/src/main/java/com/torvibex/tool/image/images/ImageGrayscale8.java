package com.torvibex.tool.image.images;

import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.raster.RasterCursor;

/**
 * An image whose pixels are the gray levels of the colors of another image, as 8-bit samples.
 */
public final class ImageGrayscale8 extends ConvertedImage {

    private static final ImageSampleModel SM_GRAY8 = new ImageSampleModel(1, 1, 102, 0, false);

    private ImageGrayscale8(StandardImage source) {
        super(source, SM_GRAY8, StandardModels.CM_GRAY);
    }

    /**
     * @param image an image.
     * @return the image itself when it holds one 8-bit gray band, else its gray levels.
     */
    public static StandardImage create(StandardImage image) {
        if (image.getSampleModel().getSamplesPerPixel() == 1 && image.getSampleModel().getSampleDataType() == 102
                && image.getColorModel().getColorTable() == null)
            return image;
        return new ImageGrayscale8(image);
    }

    @Override
    void convert(int argb, ImageSampleRaster raster, RasterCursor cursor) {
        raster.setInt1(cursor, 0, gray(argb));
    }
}
