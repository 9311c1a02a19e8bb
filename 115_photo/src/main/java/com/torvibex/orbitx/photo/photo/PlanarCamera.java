package com.torvibex.orbitx.photo.photo;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbitx.photo.project.PhotoAttributes;

import java.awt.Point;

/**
 * A perspective (pinhole) camera: a direction is cut by the focal plane at the focal distance,
 * and the point on the plane is divided by the pixel size and placed around the principal point
 * (given as fractions of the width and height). The focal and the pixel size share one unit
 * (meters). The image may be stored turned by a quarter turn (the image orientation, in degrees
 * clockwise); the width, height and principal point then refer to the stored image.
 */
public final class PlanarCamera extends PhotoCamera {
    private double originX;
    private double originY;
    private double focal;
    private double pixelSize;
    private final Integer imageOrientation;

    /**
     * Creates a camera whose image is not turned.
     */
    public PlanarCamera(String name, int width, int height, double originX, double originY, double focal, double pixelSize) {
        this(name, width, height, originX, originY, focal, pixelSize, null);
    }

    /**
     * @param name The camera name.
     * @param width The image width in pixels.
     * @param height The image height in pixels.
     * @param originX The column of the principal point, as a fraction of the width.
     * @param originY The row of the principal point, as a fraction of the height.
     * @param focal The focal distance.
     * @param pixelSize The size of a pixel, in the unit of the focal.
     * @param imageOrientation The clockwise turn of the stored image in degrees (0, 90, 180 or
     *        270), or null for none.
     */
    public PlanarCamera(String name, int width, int height, double originX, double originY, double focal, double pixelSize, Integer imageOrientation) {
        super(name, width, height);
        if ((imageOrientation != null) && ((imageOrientation % 90) != 0)) {
            throw new IllegalArgumentException("PlanarCamera : Invalid image orientation " + imageOrientation);
        }
        this.originX = originX;
        this.originY = originY;
        this.focal = focal;
        this.pixelSize = pixelSize;
        this.imageOrientation = imageOrientation;
    }

    /**
     * @return A copy of the camera, without the pixel grid correction.
     */
    public PlanarCamera copy() {
        return new PlanarCamera(name, width, height, originX, originY, focal, pixelSize, imageOrientation);
    }

    public double getOriginX() {
        return originX;
    }

    public void setOriginX(double originX) {
        this.originX = originX;
    }

    public double getOriginY() {
        return originY;
    }

    public void setOriginY(double originY) {
        this.originY = originY;
    }

    public double getFocal() {
        return focal;
    }

    public void setFocal(double focal) {
        this.focal = focal;
    }

    public double getPixelSize() {
        return pixelSize;
    }

    public void setPixelSize(double pixelSize) {
        this.pixelSize = pixelSize;
    }

    /**
     * @return The clockwise turn of the stored image in degrees, or null.
     */
    public Integer getImageOrientation() {
        return imageOrientation;
    }

    /**
     * @return The distance in pixels from a pixel to the principal point.
     */
    public double getOriginDistance(Point pixel) {
        return Math.hypot(pixel.x - originX * width, pixel.y - originY * height);
    }

    /**
     * @return The horizontal field of view of the stored image in degrees.
     */
    @Override
    public double getFOV() {
        return 2.0 * Math.toDegrees(Math.atan(0.5 * width * pixelSize / focal));
    }

    @Override
    int getBufferCount() {
        return 1;
    }

    /**
     * @return The clockwise turn in quarter turns, 0 to 3.
     */
    private int getQuarterTurns() {
        if (imageOrientation == null) return 0;
        return ((imageOrientation / 90) % 4 + 4) % 4;
    }

    @Override
    public boolean directionToIdealPixel(double x, double y, double z, BufferPixelPosition position) {
        if (z <= 0.0) {
            return false;
        }
        // Point on the focal plane, x right and y up
        double u = focal * x / z, v = focal * y / z;
        // Turn it with the stored image, clockwise
        for (int i = getQuarterTurns(); i > 0; i--) {
            final double t = u;
            u = v;
            v = -t;
        }
        position.set(0, originX * width + u / pixelSize, originY * height - v / pixelSize);
        return true;
    }

    @Override
    void idealPixelToDirection(int buffer, double px, double py, OPoint3D direction) {
        double u = (px - originX * width) * pixelSize, v = (originY * height - py) * pixelSize;
        // Turn back, counterclockwise
        for (int i = getQuarterTurns(); i > 0; i--) {
            final double t = u;
            u = -v;
            v = t;
        }
        direction.setXYZ(u, v, focal);
        direction._normalize();
    }

    @Override
    void setTypeAttributes(AttributeDefinition[] definitions, Object[] values) {
        setAttribute(definitions, values, PhotoAttributes.CAMERA_TYPE, PhotoCameraFactory.TYPE_PLANAR);
        setAttribute(definitions, values, PhotoAttributes.CAMERA_FOCAL_LENGTH, focal * 1.0e3);
        setAttribute(definitions, values, PhotoAttributes.CAMERA_PIXELSIZE, pixelSize * 1.0e6);
        setAttribute(definitions, values, PhotoAttributes.CAMERA_FOCAL_X, focal / pixelSize);
        setAttribute(definitions, values, PhotoAttributes.CAMERA_FOCAL_Y, focal / pixelSize);
        setAttribute(definitions, values, PhotoAttributes.CAMERA_DISTORTION_CX, originX * width);
        setAttribute(definitions, values, PhotoAttributes.CAMERA_DISTORTION_CY, originY * height);
        if (imageOrientation != null) {
            setAttribute(definitions, values, PhotoAttributes.IMAGE_ORIENTATION, "" + imageOrientation);
        }
    }

    /**
     * Reads an image orientation: a whole number of degrees clockwise, a multiple of 90.
     *
     * @return The orientation from 0 to 270, or null for a missing or invalid text.
     */
    public static Integer parseImageOrientation(String text) {
        if (text == null) return null;
        try {
            final int degrees = Integer.parseInt(text.trim());
            if ((degrees % 90) != 0) return null;
            return ((degrees % 360) + 360) % 360;
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return A description of an image orientation.
     */
    public static String describeImageOrientation(Integer orientation) {
        if (orientation == null) return "unknown";
        switch (((orientation % 360) + 360) % 360) {
            case 0: return "none";
            case 90: return "90 degrees clockwise";
            case 180: return "180 degrees";
            case 270: return "90 degrees counterclockwise";
            default: return orientation + " degrees (invalid)";
        }
    }

    @Override
    public String toString() {
        return "[PlanarCamera:'" + name + "'," + width + "x" + height + ",origin=" + originX + "," + originY + ",focal=" + focal + ",pixelsize=" + pixelSize
                + ((imageOrientation != null) ? ",orientation=" + imageOrientation : "") + "]";
    }
}
