package com.torvibex.orbit.core.render;

/**
 * The raster of a view projection: its size in pixels and how directions in the view frame
 * (x right, y up, z forward) map to pixels (column right, row down).
 */
public abstract class ViewRaster {

    private final int width, height;

    /**
     * @param width The width in pixels.
     * @param height The height in pixels.
     */
    protected ViewRaster(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** @return The width in pixels. */
    public final int getWidth() {
        return width;
    }

    /** @return The height in pixels. */
    public final int getHeight() {
        return height;
    }

    /** @return The horizontal field of view in degrees (0 for a parallel raster). */
    public abstract double getFieldOfViewX();

    /** @return The vertical field of view in degrees (0 for a parallel raster). */
    public abstract double getFieldOfViewY();

    /**
     * Returns the size of a pixel in world units at a distance from the viewer.
     * @param distance The distance along the view direction.
     * @return The pixel size.
     */
    public abstract double getPixelSizeAtDistance(double distance);

    /**
     * Maps a point of the view frame to the raster.
     * @param x View x (right).
     * @param y View y (up).
     * @param z View z (forward).
     * @param pixel Receives column, row and the distance along the view direction.
     * @return False if the point cannot be seen through the raster (behind the viewer).
     */
    abstract boolean viewToPixel(double x, double y, double z, double[] pixel);

    /**
     * Returns the ray of a pixel in the view frame.
     * @param px The column.
     * @param py The row.
     * @param ray Receives the start point (x, y, z) then the unit direction (x, y, z).
     */
    abstract void pixelToViewRay(double px, double py, double[] ray);

    /**
     * Returns the ray of a pixel in the view frame.
     * @param px The column.
     * @param py The row.
     * @param origin Receives the start point of the ray.
     * @param direction Receives the unit direction of the ray.
     */
    public void pixelToView(double px, double py, com.torvibex.orbit.core.geom.OPoint3D origin,
            com.torvibex.orbit.core.geom.OPoint3D direction) {
        double[] ray = new double[6];
        pixelToViewRay(px, py, ray);
        origin.setXYZ(ray[0], ray[1], ray[2]);
        direction.setXYZ(ray[3], ray[4], ray[5]);
    }

    /**
     * @param other Another raster.
     * @return True if both rasters project the same way.
     */
    abstract boolean same(ViewRaster other);

    /** @return True if the raster shows all directions around the viewer. */
    boolean isPanoramic() {
        return false;
    }
}
