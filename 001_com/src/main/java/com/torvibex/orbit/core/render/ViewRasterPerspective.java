package com.torvibex.orbit.core.render;

/**
 * A perspective (pinhole) raster: a sensor of pixels at a focal distance behind the viewpoint.
 * The focal length and the pixel size are in the same unit.
 */
public final class ViewRasterPerspective extends ViewRaster {

    private final double focal;
    private final double originX, originY;
    private final double pixelSize;

    /**
     * Creates a perspective raster.
     * @param focal The focal length.
     * @param width The width in pixels.
     * @param height The height in pixels.
     * @param originX The column of the principal point.
     * @param originY The row of the principal point.
     * @param pixelSize The size of a pixel on the sensor.
     */
    public ViewRasterPerspective(double focal, int width, int height, double originX, double originY, double pixelSize) {
        super(width, height);
        if (focal <= 0.0) {
            throw new IllegalArgumentException("ViewRasterPerspective : Invalid focal " + focal);
        }
        if (pixelSize <= 0.0) {
            throw new IllegalArgumentException("ViewRasterPerspective : Invalid pixel size " + pixelSize);
        }
        this.focal = focal;
        this.originX = originX;
        this.originY = originY;
        this.pixelSize = pixelSize;
    }

    /**
     * Creates a perspective raster with the principal point in the center.
     * @param focal The focal length.
     * @param width The width in pixels.
     * @param height The height in pixels.
     * @param pixelSize The size of a pixel on the sensor.
     * @return The raster.
     */
    public static ViewRasterPerspective create(double focal, int width, int height, double pixelSize) {
        return new ViewRasterPerspective(focal, width, height, 0.5 * width, 0.5 * height, pixelSize);
    }

    /**
     * Returns the pixel size that gives a field of view over a number of pixels.
     * @param pixels The number of pixels across the field of view.
     * @param fieldOfView The field of view in degrees.
     * @param focal The focal length.
     * @return The pixel size.
     */
    public static double getPixelSizeForFOV(int pixels, double fieldOfView, double focal) {
        return 2.0 * focal * Math.tan(Math.toRadians(0.5 * fieldOfView)) / pixels;
    }

    /** @return The focal length. */
    public double getFocal() {
        return focal;
    }

    /** @return The column of the principal point. */
    public double getOriginX() {
        return originX;
    }

    /** @return The row of the principal point. */
    public double getOriginY() {
        return originY;
    }

    /** @return The size of a pixel on the sensor. */
    public double getPixelSize() {
        return pixelSize;
    }

    @Override
    public double getFieldOfViewX() {
        return Math.toDegrees(Math.atan(originX * pixelSize / focal) + Math.atan((getWidth() - originX) * pixelSize / focal));
    }

    @Override
    public double getFieldOfViewY() {
        return Math.toDegrees(Math.atan(originY * pixelSize / focal) + Math.atan((getHeight() - originY) * pixelSize / focal));
    }

    @Override
    public double getPixelSizeAtDistance(double distance) {
        return distance * pixelSize / focal;
    }

    @Override
    boolean viewToPixel(double x, double y, double z, double[] pixel) {
        if (z <= 0.0) {
            return false;
        }
        double f = focal / (pixelSize * z);
        pixel[0] = originX + x * f;
        pixel[1] = originY - y * f;
        pixel[2] = z;
        return true;
    }

    @Override
    void pixelToViewRay(double px, double py, double[] ray) {
        double dx = (px - originX) * pixelSize, dy = (originY - py) * pixelSize;
        double length = Math.sqrt(dx * dx + dy * dy + focal * focal);
        ray[0] = 0.0;
        ray[1] = 0.0;
        ray[2] = 0.0;
        ray[3] = dx / length;
        ray[4] = dy / length;
        ray[5] = focal / length;
    }

    @Override
    boolean same(ViewRaster other) {
        if (!(other instanceof ViewRasterPerspective)) {
            return false;
        }
        ViewRasterPerspective o = (ViewRasterPerspective) other;
        return getWidth() == o.getWidth() && getHeight() == o.getHeight() && focal == o.focal
            && originX == o.originX && originY == o.originY && pixelSize == o.pixelSize;
    }

    @Override
    public String toString() {
        return "[ViewRasterPerspective:" + getWidth() + "x" + getHeight() + ",focal=" + focal + ",origin=" + originX + "," + originY
            + ",pixelsize=" + pixelSize + "]";
    }
}
