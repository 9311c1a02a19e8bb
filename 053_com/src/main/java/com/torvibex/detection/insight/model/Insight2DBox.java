package com.torvibex.detection.insight.model;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * A 2D box found in a photo of an insight scene. The box bounds are normalized image
 * coordinates (0 to 1 of the image width and height).
 */
public final class Insight2DBox {

    private final String imagePath;
    private final double xmin;
    private final double ymin;
    private final double xmax;
    private final double ymax;
    private final String labelName;
    private final String confidence;

    /**
     * @param imagePath  path of the photo
     * @param xmin       minimum x (normalized)
     * @param ymin       minimum y (normalized)
     * @param xmax       maximum x (normalized)
     * @param ymax       maximum y (normalized)
     * @param labelName  label name, or null
     * @param confidence confidence as text, or null
     */
    public Insight2DBox(String imagePath, double xmin, double ymin, double xmax, double ymax, String labelName,
                        String confidence) {
        this.imagePath = imagePath;
        this.xmin = xmin;
        this.ymin = ymin;
        this.xmax = xmax;
        this.ymax = ymax;
        this.labelName = labelName;
        this.confidence = confidence;
    }

    /**
     * @return the path of the photo
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * @return the label name, or null
     */
    public String getLabelName() {
        return labelName;
    }

    /**
     * @return the confidence as text, or null
     */
    public String getConfidence() {
        return confidence;
    }

    /**
     * Get the box in pixels of an image.
     *
     * @param imageSize image size
     * @return rectangle in pixels
     */
    public Rectangle2D.Double getPixelRectangleDouble(Dimension imageSize) {
        double w = imageSize.getWidth();
        double h = imageSize.getHeight();
        return new Rectangle2D.Double(xmin * w, ymin * h, (xmax - xmin) * w, (ymax - ymin) * h);
    }

    /**
     * Get the box in whole pixels of an image (the pixels it covers).
     *
     * @param imageSize image size
     * @return rectangle in pixels
     */
    public Rectangle getPixelRectangle(Dimension imageSize) {
        return getPixelRectangleDouble(imageSize).getBounds();
    }
}
