package com.torvibex.tool.image.images;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.raster.RasterCursor;

/**
 * An image whose pixels are the colors of another image as 8-bit red, green and blue samples,
 * without alpha.
 */
public final class ImageRGB24 extends ConvertedImage {

    private ImageRGB24(StandardImage source) {
        super(source, StandardModels.SM_3BAND_8BIT, StandardModels.CM_RGB);
    }

    /**
     * @param image an image.
     * @return the image itself when it holds 8-bit red, green and blue samples, else its colors
     *         that way.
     */
    public static StandardImage create(StandardImage image) {
        if (image.getSampleModel().getSamplesPerPixel() == 3 && image.getSampleModel().getSampleDataType() == 102
                && image.getColorModel().getBandIndex("Red", -1) == 0
                && image.getColorModel().getBandIndex("Green", -1) == 1
                && image.getColorModel().getBandIndex("Blue", -1) == 2)
            return image;
        return new ImageRGB24(image);
    }

    @Override
    void convert(int argb, ImageSampleRaster raster, RasterCursor cursor) {
        raster.setInt1(cursor, 0, (argb >> 16) & 0xFF);
        raster.setInt1(cursor, 1, (argb >> 8) & 0xFF);
        raster.setInt1(cursor, 2, argb & 0xFF);
    }
}
