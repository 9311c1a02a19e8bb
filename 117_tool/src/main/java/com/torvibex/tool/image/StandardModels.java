package com.torvibex.tool.image;

/**
 * Sample and color models used throughout the image API.
 */
public final class StandardModels {

    /** Three 8-bit bands side by side in a byte buffer. */
    public static final ImageSampleModel SM_3BAND_8BIT = new ImageSampleModel(3, 1, 102, 0, false);

    /** Three 8-bit bands in separate planes of a byte buffer. */
    public static final ImageSampleModel SM_3BAND_8BIT_BANK = new ImageSampleModel(3, 3, 102, 0, false);

    /** Four 8-bit bands packed in one int per pixel, the first band in the highest bits. */
    public static final ImageSampleModel SM_4BAND_8BIT_PACKED = new ImageSampleModel(4, 2, 102, 3, false);

    /** One 32-bit float band in a float buffer. */
    public static final ImageSampleModel SM_RASTER_FLOAT = new ImageSampleModel(1, 1, 108, 4, false);

    /** Alpha, red, green and blue bands (with {@link #SM_4BAND_8BIT_PACKED} an ARGB pixel). */
    public static final ImageColorModel CM_ARGB = new ImageColorModel(new String[] {"Alpha", "Red", "Green", "Blue"},
            null, null, null, false);

    /** Red, green and blue bands. */
    public static final ImageColorModel CM_RGB = new ImageColorModel(new String[] {"Red", "Green", "Blue"},
            null, null, null, false);

    /** One gray band. */
    public static final ImageColorModel CM_GRAY = new ImageColorModel(new String[] {"Gray"}, null, null, null, false);

    private StandardModels() {
    }
}
