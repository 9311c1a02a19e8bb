package com.torvibex.orbit.core.render;

/**
 * A parallel (orthographic) raster: every pixel sees along the view direction, and a pixel has
 * the same world size at any distance.
 */
public final class ViewRasterParallel extends ViewRaster {

    private final double originX, originY;
    private final double pixelSize;

    /**
     * Creates a parallel raster.
     * @param width The width in pixels.
     * @param height The height in pixels.
     * @param originX The column of the view axis.
     * @param originY The row of the view axis.
     * @param pixelSize The world size of a pixel.
     */
    public ViewRasterParallel(int width, int height, double originX, double originY, double pixelSize) {
        super(width, height);
        if (pixelSize <= 0.0) {
            throw new IllegalArgumentException("ViewRasterParallel : Invalid pixel size " + pixelSize);
        }
        this.originX = originX;
        this.originY = originY;
        this.pixelSize = pixelSize;
    }

    /** @return The column of the view axis. */
    public double getOriginX() {
        return originX;
    }

    /** @return The row of the view axis. */
    public double getOriginY() {
        return originY;
    }

    /** @return The world size of a pixel. */
    public double getPixelSize() {
        return pixelSize;
    }

    @Override
    public double getFieldOfViewX() {
        return 0.0;
    }

    @Override
    public double getFieldOfViewY() {
        return 0.0;
    }

    @Override
    public double getPixelSizeAtDistance(double distance) {
        return pixelSize;
    }

    @Override
    boolean viewToPixel(double x, double y, double z, double[] pixel) {
        pixel[0] = originX + x / pixelSize;
        pixel[1] = originY - y / pixelSize;
        pixel[2] = z;
        return true;
    }

    @Override
    void pixelToViewRay(double px, double py, double[] ray) {
        ray[0] = (px - originX) * pixelSize;
        ray[1] = (originY - py) * pixelSize;
        ray[2] = 0.0;
        ray[3] = 0.0;
        ray[4] = 0.0;
        ray[5] = 1.0;
    }

    @Override
    boolean same(ViewRaster other) {
        if (!(other instanceof ViewRasterParallel)) {
            return false;
        }
        ViewRasterParallel o = (ViewRasterParallel) other;
        return getWidth() == o.getWidth() && getHeight() == o.getHeight() && originX == o.originX
            && originY == o.originY && pixelSize == o.pixelSize;
    }

    @Override
    public String toString() {
        return "[ViewRasterParallel:" + getWidth() + "x" + getHeight() + ",origin=" + originX + "," + originY + ",pixelsize=" + pixelSize + "]";
    }
}
