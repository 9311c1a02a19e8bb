package com.torvibex.tool.image.operation;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;

import java.util.List;

/**
 * Colors the samples of a band by sample ranges (themes): a sample in a range gets the color
 * interpolated between the range's colors; a sample in no range gets the default color; a
 * missing-data or background sample is transparent.
 */
public final class ThematicColorOperation {

    /**
     * A sample range with the colors of its ends.
     */
    public static final class Theme {

        private final double sample0;
        private final double sample1;
        private final int color0;
        private final int color1;

        /**
         * @param sample0 the low end of the range.
         * @param sample1 the high end of the range.
         * @param color0 the ARGB color of the low end.
         * @param color1 the ARGB color of the high end.
         */
        public Theme(double sample0, double sample1, int color0, int color1) {
            this.sample0 = Math.min(sample0, sample1);
            this.sample1 = Math.max(sample0, sample1);
            this.color0 = (sample0 <= sample1) ? color0 : color1;
            this.color1 = (sample0 <= sample1) ? color1 : color0;
        }

        /**
         * @return the low end of the range.
         */
        public double getSample0() {
            return sample0;
        }

        /**
         * @return the high end of the range.
         */
        public double getSample1() {
            return sample1;
        }

        /* True when the sample lies in the range. */
        boolean contains(double sample) {
            return sample >= sample0 && sample <= sample1;
        }

        /* The color of a sample in the range. */
        int color(double sample) {
            double t = (sample1 > sample0) ? (sample - sample0) / (sample1 - sample0) : 0;
            int c = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int a = (color0 >>> shift) & 0xFF;
                int b = (color1 >>> shift) & 0xFF;
                c |= ((int)Math.round(a + (b - a) * t) & 0xFF) << shift;
            }
            return c;
        }
    }

    private final int band;
    private final int defaultColor;
    private final Theme[] themes;
    private String bandName;

    /**
     * @param band the band colored.
     * @param defaultColor the ARGB color of samples in no range.
     * @param themes the ranges, the first containing a sample giving its color.
     */
    public ThematicColorOperation(int band, int defaultColor, Theme[] themes) {
        this.band = band;
        this.defaultColor = defaultColor;
        this.themes = themes.clone();
    }

    /**
     * @return the name of the band or attribute colored, or null.
     */
    public String getBandName() {
        return bandName;
    }

    /**
     * @param bandName the name of the band or attribute colored.
     */
    public void setBandName(String bandName) {
        this.bandName = bandName;
    }

    /**
     * @return the ranges.
     */
    public Theme[] getRanges() {
        return themes.clone();
    }

    /**
     * @param sample a sample.
     * @return the ARGB color of the range holding the sample, or 0 when no range holds it.
     */
    public int getSampleColor(double sample) {
        for (Theme theme : themes)
            if (theme.contains(sample)) return theme.color(sample);
        return 0;
    }

    /**
     * @param sample a sample.
     * @param specials the special samples, or null.
     * @return the ARGB color of the sample: 0 for a special sample, the default color for a
     *         sample in no range.
     */
    public int getColor(double sample, SpecialSamples specials) {
        if (specials != null && specials.isSpecial(sample)) return 0;
        for (Theme theme : themes)
            if (theme.contains(sample)) return theme.color(sample);
        return defaultColor;
    }

    /**
     * Colors a rectangle of the band of the first source raster.
     * @param x the left column in the source.
     * @param y the top row in the source.
     * @param width the rectangle width.
     * @param height the rectangle height.
     * @param sources the source rasters; the first is colored.
     * @param specials the special samples of the source, or null.
     * @param info receives a description of the operation, or null.
     * @return one packed ARGB raster of the rectangle.
     */
    public ImageSampleRaster[] process(int x, int y, int width, int height, ImageSampleRaster[] sources,
            SpecialSamples specials, List<String> info) {
        ImageSampleRaster source = sources[0];
        ImageSampleRaster target = StandardModels.SM_4BAND_8BIT_PACKED.createRaster(width, height, StandardModels.CM_ARGB);
        int[] argb = (int[])target.getBuffer();
        RasterCursor c = source.createCursor();
        SampleValue s = SampleValue.create(0.0);
        for (int j = 0; j < height; j++) {
            c.setPosition(x, y + j);
            for (int i = 0; i < width; i++) {
                source.getSample(c, band, s, specials);
                argb[j * width + i] = s.isNormal() ? getColor(s.getValue(), null) : 0;
                c.next();
            }
        }
        if (info != null) info.add("Thematic color of band " + band + " with " + themes.length + " ranges");
        return new ImageSampleRaster[] {target};
    }
}
