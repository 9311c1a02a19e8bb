package com.torvibex.orbit.tool.image.database;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * The images of one level of an image database.
 */
public final class ImageSpace {

    private final int level;
    private final ImageObject[] images;

    /**
     * @param level Level of the images, 0 for the most detailed
     * @param images The images
     */
    public ImageSpace(int level, ImageObject[] images) {
        this.level = level;
        this.images = images;
    }

    /**
     * @return Number of images
     */
    public final int getImageCount() {
        return images.length;
    }

    /**
     * @param index Index of an image
     * @return The image
     */
    public final ImageObject getImage(int index) {
        return images[index];
    }

    /**
     * @return Mean pixel size of the images, or 0 without images
     */
    public final double getPixelSize() {
        if (images.length == 0) return 0.0;
        double sum = 0.0;
        for (ImageObject image : images) {
            sum += ImageObject.getPixelSize(image.getTransform());
        }
        return sum / images.length;
    }

    /**
     * @return World bounds of the images as minimum x, minimum y, maximum x, maximum y, or null
     *         without images
     */
    final double[] getBounds() {
        if (images.length == 0) return null;
        double[] bounds = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        Point2D.Double corner = new Point2D.Double();
        for (ImageObject image : images) {
            AffineTransform transform = image.getTransform();
            for (int c = 0; c < 4; c++) {
                corner.setLocation(((c & 1) == 0) ? 0 : image.getWidth(), ((c & 2) == 0) ? 0 : image.getHeight());
                transform.transform(corner, corner);
                bounds[0] = Math.min(bounds[0], corner.x);
                bounds[1] = Math.min(bounds[1], corner.y);
                bounds[2] = Math.max(bounds[2], corner.x);
                bounds[3] = Math.max(bounds[3], corner.y);
            }
        }
        return bounds;
    }

    @Override
    public final String toString() {
        return "[ImageSpace:level=" + level + ",images=" + images.length + "]";
    }
}
