package com.torvibex.tool.image;

import java.awt.geom.AffineTransform;
import java.util.Properties;

/**
 * What a reader tells of one image of a file before it is read.
 */
public final class ImageInfo {

    private final int index;
    private final int width;
    private final int height;
    private final double[] levelScales;
    private final ImageSampleModel sampleModel;
    private final ImageColorModel colorModel;
    private final String projection;
    private final String datum;
    private final String units;
    private final AffineTransform transform;
    private final AffineTransform inverseTransform;
    private final Properties properties;
    private String crs;

    /**
     * Creates the information.
     * @param index the image index in the file.
     * @param width the image width.
     * @param height the image height.
     * @param levelScales the scale of each resolution level (1 for the full image).
     * @param sampleModel the sample model.
     * @param colorModel the color model.
     * @param projection the projection name, or null.
     * @param datum the datum name, or null.
     * @param units the units of the world coordinates, or null.
     * @param transform the pixel to world transform, or null.
     * @param inverseTransform the world to pixel transform, or null.
     * @param properties further properties, or null.
     */
    public ImageInfo(int index, int width, int height, double[] levelScales, ImageSampleModel sampleModel,
            ImageColorModel colorModel, String projection, String datum, String units, AffineTransform transform,
            AffineTransform inverseTransform, Properties properties) {
        this.index = index;
        this.width = width;
        this.height = height;
        this.levelScales = (levelScales != null) ? levelScales.clone() : new double[] {1.0};
        this.sampleModel = sampleModel;
        this.colorModel = colorModel;
        this.projection = projection;
        this.datum = datum;
        this.units = units;
        this.transform = transform;
        this.inverseTransform = inverseTransform;
        this.properties = properties;
    }

    /**
     * @return the image width.
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the image height.
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return the number of resolution levels.
     */
    public int getLevelCount() {
        return levelScales.length;
    }

    /**
     * @return a copy of the pixel to world transform, or null.
     */
    public AffineTransform getTransform() {
        return (transform != null) ? new AffineTransform(transform) : null;
    }

    /**
     * Sets the coordinate reference system of the world coordinates.
     * @param crs the CRS name, or null.
     */
    public void setCRS(String crs) {
        this.crs = crs;
    }

    @Override
    public String toString() {
        return "ImageInfo[" + index + "," + width + "x" + height + ",levels=" + levelScales.length + ","
                + sampleModel + "," + colorModel + ",projection=" + projection + ",datum=" + datum + ",units=" + units + ",crs=" + crs
                + ",transform=" + transform + ",inverse=" + inverseTransform + ",properties=" + properties + "]";
    }
}
