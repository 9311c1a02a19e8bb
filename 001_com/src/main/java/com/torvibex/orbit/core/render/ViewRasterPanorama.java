package com.torvibex.orbit.core.render;

/**
 * A window on an equirectangular panorama: the full panorama spans 360 degrees across its width
 * and 180 degrees down its height, with the view direction in its center.
 */
public final class ViewRasterPanorama extends ViewRaster {

    private final int panoramaWidth, panoramaHeight;
    private final int windowX, windowY;

    /**
     * Creates a panorama raster.
     * @param panoramaWidth The width of the full panorama.
     * @param panoramaHeight The height of the full panorama.
     * @param windowX The panorama column of the first raster column.
     * @param windowY The panorama row of the first raster row.
     * @param windowWidth The raster width.
     * @param windowHeight The raster height.
     */
    public ViewRasterPanorama(int panoramaWidth, int panoramaHeight, int windowX, int windowY, int windowWidth, int windowHeight) {
        super(windowWidth, windowHeight);
        if (panoramaWidth <= 0 || panoramaHeight <= 0) {
            throw new IllegalArgumentException("ViewRasterPanorama : Invalid panorama size " + panoramaWidth + "x" + panoramaHeight);
        }
        this.panoramaWidth = panoramaWidth;
        this.panoramaHeight = panoramaHeight;
        this.windowX = windowX;
        this.windowY = windowY;
    }

    @Override
    public double getFieldOfViewX() {
        return 360.0 * getWidth() / panoramaWidth;
    }

    @Override
    public double getFieldOfViewY() {
        return 180.0 * getHeight() / panoramaHeight;
    }

    @Override
    public double getPixelSizeAtDistance(double distance) {
        return distance * 2.0 * Math.PI / panoramaWidth;
    }

    @Override
    boolean viewToPixel(double x, double y, double z, double[] pixel) {
        double horizontal = Math.sqrt(x * x + z * z);
        double distance = Math.sqrt(x * x + y * y + z * z);
        if (distance == 0.0) {
            return false;
        }
        double azimuth = Math.atan2(x, z);
        double elevation = Math.atan2(y, horizontal);
        double column = (azimuth / (2.0 * Math.PI) + 0.5) * panoramaWidth - windowX;
        if (column < 0.0) {
            column += panoramaWidth;
        } else if (column >= panoramaWidth) {
            column -= panoramaWidth;
        }
        pixel[0] = column;
        pixel[1] = (0.5 - elevation / Math.PI) * panoramaHeight - windowY;
        pixel[2] = distance;
        return true;
    }

    @Override
    void pixelToViewRay(double px, double py, double[] ray) {
        double azimuth = ((px + windowX) / panoramaWidth - 0.5) * 2.0 * Math.PI;
        double elevation = (0.5 - (py + windowY) / panoramaHeight) * Math.PI;
        ray[0] = 0.0;
        ray[1] = 0.0;
        ray[2] = 0.0;
        ray[3] = Math.cos(elevation) * Math.sin(azimuth);
        ray[4] = Math.sin(elevation);
        ray[5] = Math.cos(elevation) * Math.cos(azimuth);
    }

    @Override
    boolean same(ViewRaster other) {
        if (!(other instanceof ViewRasterPanorama)) {
            return false;
        }
        ViewRasterPanorama o = (ViewRasterPanorama) other;
        return getWidth() == o.getWidth() && getHeight() == o.getHeight() && panoramaWidth == o.panoramaWidth
            && panoramaHeight == o.panoramaHeight && windowX == o.windowX && windowY == o.windowY;
    }

    @Override
    boolean isPanoramic() {
        return true;
    }

    @Override
    public String toString() {
        return "[ViewRasterPanorama:" + panoramaWidth + "x" + panoramaHeight + ",window=" + windowX + "," + windowY + ","
            + getWidth() + "x" + getHeight() + "]";
    }
}
