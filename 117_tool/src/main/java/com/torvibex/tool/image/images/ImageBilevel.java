package com.torvibex.tool.image.images;

import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.raster.RasterCursor;

/**
 * An image whose pixels are the colors of another image as 1-bit samples: 1 (white) for colors
 * whose gray level is at least half way, else 0 (black).
 */
public final class ImageBilevel extends ConvertedImage {

    private static final ImageSampleModel SM_BIT = new ImageSampleModel(1, 1, 101, 0, false);

    private ImageBilevel(StandardImage source) {
        super(source, SM_BIT, StandardModels.CM_GRAY);
    }

    /**
     * @param image an image.
     * @return the image itself when it holds one 1-bit band, else its colors as black and white.
     */
    public static StandardImage create(StandardImage image) {
        if (image.getSampleModel().getSamplesPerPixel() == 1 && image.getSampleModel().getSampleDataType() == 101)
            return image;
        return new ImageBilevel(image);
    }

    @Override
    void convert(int argb, ImageSampleRaster raster, RasterCursor cursor) {
        raster.setBit(cursor, 0, (gray(argb) >= 128) ? 1 : 0);
    }
}
