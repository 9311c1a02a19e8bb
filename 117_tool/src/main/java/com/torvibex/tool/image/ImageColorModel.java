package com.torvibex.tool.image;

import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;

/**
 * Describes what the samples of a raster mean: the band names ("Red", "Green", "Blue", "Alpha",
 * "Gray", "ColorIndex" or any other name), an optional color table of ARGB values for color
 * indexes, the background and missing-data samples, and whether the samples are thematic
 * (class numbers rather than measurements). Instances are immutable.
 */
public final class ImageColorModel {

    private final String[] bandNames;
    private final int[] colorTable;
    private final Double background;
    private final Double missingValue;
    private final boolean thematicSamples;
    private final SpecialSamples specialSamples;

    /**
     * Creates a color model.
     * @param bandNames the band names, one per sample of a pixel.
     * @param colorTable ARGB colors for color index samples, or null.
     * @param background the background sample, or null.
     * @param missingValue the missing-data sample, or null.
     * @param thematicSamples true when samples are class numbers.
     */
    public ImageColorModel(String[] bandNames, int[] colorTable, Double background, Double missingValue,
            boolean thematicSamples) {
        this.bandNames = bandNames.clone();
        this.colorTable = (colorTable != null) ? colorTable.clone() : null;
        this.background = background;
        this.missingValue = missingValue;
        this.thematicSamples = thematicSamples;
        this.specialSamples = new SpecialSamples(missingValue, background);
    }

    /**
     * Creates the default color model for a sample model: one band "Gray", two bands "Gray" and
     * "Alpha", three bands "Red", "Green", "Blue", four packed bands "Alpha", "Red", "Green",
     * "Blue", four other bands "Red", "Green", "Blue", "Alpha"; further bands are named "BandN".
     * @param sampleModel the sample model.
     * @return the color model.
     */
    public static ImageColorModel createDefault(ImageSampleModel sampleModel) {
        int n = sampleModel.getSamplesPerPixel();
        String[] names = new String[n];
        if (n == 1) names[0] = "Gray";
        else if (n == 2) {
            names[0] = "Gray";
            names[1] = "Alpha";
        }
        else if (n == 4 && sampleModel.getPlanarConfiguration() == ImageSampleModel.PLANAR_PACKED) {
            names[0] = "Alpha";
            names[1] = "Red";
            names[2] = "Green";
            names[3] = "Blue";
        }
        else {
            names[0] = "Red";
            names[1] = "Green";
            names[2] = "Blue";
            if (n >= 4) names[3] = "Alpha";
            for (int i = 4; i < n; i++) names[i] = "Band" + i;
        }
        return new ImageColorModel(names, null, null, null, false);
    }

    /**
     * @return a copy of the band names.
     */
    public String[] getBandNames() {
        return bandNames.clone();
    }

    /**
     * @param separator the text between names.
     * @return the band names joined by the separator.
     */
    public String listBandNames(String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bandNames.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(bandNames[i]);
        }
        return sb.toString();
    }

    /**
     * @param name a band name, compared ignoring case.
     * @param defaultIndex the index to answer when no band has that name.
     * @return the index of the band.
     */
    public int getBandIndex(String name, int defaultIndex) {
        for (int i = 0; i < bandNames.length; i++)
            if (bandNames[i] != null && bandNames[i].equalsIgnoreCase(name)) return i;
        return defaultIndex;
    }

    /**
     * @return a copy of the color table, or null.
     */
    public int[] getColorTable() {
        return (colorTable != null) ? colorTable.clone() : null;
    }

    /**
     * @param colorTable ARGB colors, or null.
     * @return a color model like this one with the given color table.
     */
    public ImageColorModel setColorTable(int[] colorTable) {
        return new ImageColorModel(bandNames, colorTable, background, missingValue, thematicSamples);
    }

    /**
     * @return the background sample, or null.
     */
    public Double getBackground() {
        return background;
    }

    /**
     * @return the missing-data sample, or null.
     */
    public Double getMissingValue() {
        return missingValue;
    }

    /**
     * @return true when samples are class numbers.
     */
    public boolean hasThematicSamples() {
        return thematicSamples;
    }

    /**
     * @return the missing-data and background samples.
     */
    public SpecialSamples getSpecialSamples() {
        return specialSamples;
    }

    /**
     * Gets the color of a pixel. A color index is looked up in the color table; red, green and
     * blue bands are used as they are (16-bit and 32-bit integers scaled to 8 bits, other values
     * clamped to 0..255), with an "Alpha" band if present; otherwise the "Gray" band (or the first
     * band) gives a gray. A pixel with a missing-data or background sample is transparent black.
     * @param raster the raster.
     * @param cursor the pixel position.
     * @param rgb if not null, receives the red, green and blue components in its first three
     *        elements.
     * @param specials the special samples to test against, or null for those of this model.
     * @return the ARGB color.
     */
    public int getRGB(ImageSampleRaster raster, RasterCursor cursor, SampleValue[] rgb, SpecialSamples specials) {
        if (specials == null) specials = specialSamples;
        int dataType = raster.getSampleModel().getSampleDataType();
        int bands = raster.getSampleModel().getSamplesPerPixel();
        SampleValue s = SampleValue.create(0.0);
        int argb;
        int ci = getBandIndex("ColorIndex", -1);
        int ri = getBandIndex("Red", -1);
        int gi = getBandIndex("Green", -1);
        int bi = getBandIndex("Blue", -1);
        int ai = getBandIndex("Alpha", -1);
        if (colorTable != null && (ci >= 0 || bands == 1)) {
            // Color table lookup.
            raster.getSample(cursor, (ci >= 0) ? ci : 0, s, specials);
            int index = (int)Math.round(s.getValue());
            if (!s.isNormal() || index < 0 || index >= colorTable.length) argb = 0;
            else argb = colorTable[index];
        }
        else if (ri >= 0 && gi >= 0 && bi >= 0 && ri < bands && gi < bands && bi < bands) {
            // Color bands.
            boolean normal = true;
            raster.getSample(cursor, ri, s, specials);
            int r = component(s.getValue(), dataType);
            normal &= s.isNormal();
            raster.getSample(cursor, gi, s, specials);
            int g = component(s.getValue(), dataType);
            normal &= s.isNormal();
            raster.getSample(cursor, bi, s, specials);
            int b = component(s.getValue(), dataType);
            normal &= s.isNormal();
            int a = 255;
            if (ai >= 0 && ai < bands) {
                raster.getSample(cursor, ai, s, specials);
                a = component(s.getValue(), dataType);
            }
            argb = normal ? ((a << 24) | (r << 16) | (g << 8) | b) : 0;
        }
        else {
            // Gray band.
            int index = getBandIndex("Gray", 0);
            if (index >= bands) index = 0;
            raster.getSample(cursor, index, s, specials);
            int v = component(s.getValue(), dataType);
            argb = s.isNormal() ? (0xFF000000 | (v << 16) | (v << 8) | v) : 0;
        }
        if (rgb != null) {
            if (rgb.length > 0 && rgb[0] != null) rgb[0].setValue((argb >> 16) & 0xFF);
            if (rgb.length > 1 && rgb[1] != null) rgb[1].setValue((argb >> 8) & 0xFF);
            if (rgb.length > 2 && rgb[2] != null) rgb[2].setValue(argb & 0xFF);
        }
        return argb;
    }

    /* A sample as an 8-bit color component. */
    private static int component(double value, int dataType) {
        double v;
        switch (dataType) {
            case 101: v = (value != 0) ? 255 : 0; break;
            case 104: case 105: v = value / 257.0; break;
            case 106: case 107: v = value / 16843009.0; break;
            default: v = value;
        }
        if (!(v > 0)) return 0;
        if (v >= 255) return 255;
        return (int)Math.round(v);
    }

    @Override
    public String toString() {
        return "ImageColorModel[bands=" + listBandNames(",") + ",colors="
                + ((colorTable != null) ? colorTable.length : 0) + ",background=" + background + ",missing="
                + missingValue + ",thematic=" + thematicSamples + "]";
    }
}
