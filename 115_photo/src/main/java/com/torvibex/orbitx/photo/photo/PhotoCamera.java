package com.torvibex.orbitx.photo.photo;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbitx.photo.project.PhotoAttributes;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * The camera of a photo: how directions seen from the camera map to the pixels of its image.
 * Directions are given in the camera frame, x right, y up and z forward (the frame of a view).
 * Pixels are continuous: pixel (i, j) covers [i, i+1) x [j, j+1), with rows going down. A camera
 * may have several pixel buffers (the faces of a cube panorama), and a pixel grid correction that
 * moves the pixels of the ideal model onto the real image.
 */
public abstract class PhotoCamera {
    protected final String name;
    protected int width;
    protected int height;
    private GridCorrection pixelGridCorrection;

    /**
     * @param name The camera name.
     * @param width The image width in pixels.
     * @param height The image height in pixels.
     */
    protected PhotoCamera(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.pixelGridCorrection = null;
    }

    public final String getName() {
        return name;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    /**
     * @return The width divided by the height (1 for an empty image).
     */
    public final double getAspectRatio() {
        return (height > 0) ? ((double) width) / height : 1.0;
    }

    /**
     * @return The horizontal field of view of one pixel buffer, in degrees.
     */
    public abstract double getFOV();

    /**
     * @return The pixel grid correction, or null.
     */
    public final GridCorrection getPixelGridCorrection() {
        return pixelGridCorrection;
    }

    /**
     * @param correction The pixel grid correction, or null for none.
     */
    public final void setPixelGridCorrection(GridCorrection correction) {
        this.pixelGridCorrection = correction;
    }

    /**
     * @return True when a position lies on the image.
     */
    public final boolean isInside(BufferPixelPosition position) {
        return position.isValid() && (position.fx >= 0) && (position.fy >= 0) && (position.fx < width) && (position.fy < height);
    }

    /**
     * @return The number of pixel buffers.
     */
    abstract int getBufferCount();

    /**
     * Maps a camera direction to the ideal pixel, without grid correction.
     *
     * @param position Receives the buffer and the pixel (the buffer is not checked here).
     * @return False when the direction has no pixel (behind a planar camera).
     */
    public abstract boolean directionToIdealPixel(double x, double y, double z, BufferPixelPosition position);

    /**
     * Maps an ideal pixel of a buffer to a unit camera direction.
     */
    abstract void idealPixelToDirection(int buffer, double px, double py, OPoint3D direction);

    /**
     * Writes the attributes of the camera type (type, subtype and model values).
     */
    abstract void setTypeAttributes(AttributeDefinition[] definitions, Object[] values);

    /**
     * Maps a camera direction to a pixel of the image. The position is valid when the pixel lies
     * on its buffer.
     *
     * @return False when the direction has no pixel.
     */
    final boolean directionToPixel(double x, double y, double z, BufferPixelPosition position) {
        if (!directionToIdealPixel(x, y, z, position)) {
            position.buffer = -1;
            return false;
        }
        double px = position.fx, py = position.fy;
        if (pixelGridCorrection != null) {
            final Point2D.Double p = new Point2D.Double(px, py);
            pixelGridCorrection.correct(p);
            px = p.x;
            py = p.y;
        }
        final boolean inside = (px >= 0) && (py >= 0) && (px < width) && (py < height);
        position.set(inside ? position.buffer : -1, px, py);
        return true;
    }

    /**
     * Maps a pixel of a buffer of the image to a unit camera direction.
     */
    final void pixelToDirection(int buffer, double px, double py, OPoint3D direction) {
        if (pixelGridCorrection != null) {
            final Point2D.Double p = new Point2D.Double(px, py);
            pixelGridCorrection.uncorrect(p);
            px = p.x;
            py = p.y;
        }
        idealPixelToDirection(buffer, px, py, direction);
    }

    /**
     * Writes the camera into photo attributes; attributes missing from the definitions are
     * skipped.
     *
     * @param definitions The attribute definitions.
     * @param values The values, in the order of the definitions.
     */
    public final void setObjectAttributes(AttributeDefinition[] definitions, Object[] values) {
        setAttribute(definitions, values, PhotoAttributes.CAMERA_NAME, name);
        setAttribute(definitions, values, PhotoAttributes.CAMERA_WIDTH, width);
        setAttribute(definitions, values, PhotoAttributes.CAMERA_HEIGHT, height);
        setAttribute(definitions, values, PhotoAttributes.CAMERA_FOV, getFOV());
        setAttribute(definitions, values, PhotoAttributes.CAMERA_ASPECT_RATIO, getAspectRatio());
        setTypeAttributes(definitions, values);
    }

    /**
     * Sets one attribute value when the definitions hold it.
     */
    static void setAttribute(AttributeDefinition[] definitions, Object[] values, AttributeDefinition attribute, Object value) {
        final int index = PhotoAttributes.checkIndexOf(definitions, attribute);
        if (index >= 0) {
            values[index] = value;
        }
    }

    /**
     * Reads the image size of photo attributes.
     *
     * @return The size, or null when the width or the height is missing or not positive.
     */
    public static Dimension getImageSize(AttributeDefinition[] definitions, Object[] values) {
        final int w = PhotoAttributes.getInt(definitions, values, PhotoAttributes.CAMERA_WIDTH.getName(), 0);
        final int h = PhotoAttributes.getInt(definitions, values, PhotoAttributes.CAMERA_HEIGHT.getName(), 0);
        if ((w <= 0) || (h <= 0)) {
            return null;
        }
        return new Dimension(w, h);
    }
}
