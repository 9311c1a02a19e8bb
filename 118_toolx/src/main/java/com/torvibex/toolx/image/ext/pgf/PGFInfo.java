package com.torvibex.toolx.image.ext.pgf;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;

/**
 * The header of a PGF image, and the models of the bitmaps the codec decodes it to: samples of
 * a pixel side by side, in the order the codec stores the channels (blue, green, red, alpha).
 */
final class PGFInfo {

    /** The width of level 0. */
    int width;
    /** The height of level 0. */
    int height;
    /** The number of levels. */
    int levels;
    /** The number of channels. */
    int channels;
    /** True when regions of interest can be decoded. */
    boolean roiSupported;
    /** The compression quality. */
    int quality;
    /** The image mode. */
    int mode;
    /** The bits of a pixel. */
    byte bpp;
    /** The format version. */
    int version;
    /** The sample model of the decoded bitmaps, set by {@link #init()}. */
    ImageSampleModel sampleModel;
    /** The color model of the decoded bitmaps, set by {@link #init()}. */
    ImageColorModel colorModel;

    /**
     * Sets the models from the header fields.
     */
    void init() {
        int bands = Math.max(1, channels);
        int bitsPerSample = bpp / bands;
        int type;
        if (bitsPerSample == 1) type = 101;
        else if (bitsPerSample == 16) type = 104;
        else type = 102;
        sampleModel = new ImageSampleModel(bands, 1, type, 0, false);
        String[] names = new String[bands];
        if (bands < 3) {
            names[0] = "Gray";
            if (bands == 2) names[1] = "Alpha";
        }
        else {
            names[0] = "Blue";
            names[1] = "Green";
            names[2] = "Red";
            for (int i = 3; i < bands; i++) names[i] = (i == 3) ? "Alpha" : "Band" + i;
        }
        colorModel = new ImageColorModel(names, null, null, null, false);
    }

    /**
     * @param width the width of level 0.
     * @param level the level.
     * @return the width of the level, each level halving the previous one, rounded up.
     */
    static int levelWidth(int width, int level) {
        return (width + (1 << level) - 1) >> level;
    }

    /**
     * @param height the height of level 0.
     * @param level the level.
     * @return the height of the level, each level halving the previous one, rounded up.
     */
    static int levelHeight(int height, int level) {
        return (height + (1 << level) - 1) >> level;
    }
}
