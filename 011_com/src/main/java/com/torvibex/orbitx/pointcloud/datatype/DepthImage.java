package com.torvibex.orbitx.pointcloud.datatype;

import com.torvibex.tool.Colors;

import java.awt.image.BufferedImage;

/**
 * Image for PointCloud image rendering with hidden surface removal.
 */
public final class DepthImage {

    private int width, height; /* Size of screen in pixels. */
    private double[] depths; /* Depth buffer for image. */
    private double opacity; /* Opacity of each pixel. */

    /**
     * Creates a depth image and clears the given depth buffer.
     */
    public DepthImage(int width, int height, double[] depths, double opacity) {
        this.width = width;
        this.height = height;
        this.depths = depths;
        // Zero marks an empty pixel for setRGB, so the buffer is cleared here. The caller's array
        // is changed in place and must hold at least width * height entries.
        for (int i = 0; i < this.depths.length; i++)
            this.depths[i] = 0;
        this.opacity = opacity;
    }

    /**
     * Get depth buffer.
     */
    public final double[] getBuffer() {
        return depths;
    }

    /**
     * Fills a pixel in an image after checking the depth buffer.
     */
    public final void setRGB(
            BufferedImage image,
            int x, int y,
            int rgb,
            double zDistance) {
        // Row-major index. x and y are not range-checked, so an x past the row edge lands on the
        // next row.
        int offset = y * width + x;
        double az;
        // Draw when the pixel is still empty (depth 0) or the new point is no farther than the
        // stored one. An equal depth overwrites.
        if (!((az = depths[offset]) != 0 && zDistance > az)) {
            depths[offset] = zDistance;
            // Opacity 0 means a plain overwrite. Any other value blends with the pixel already in
            // the image.
            if (opacity == 0) {
                image.setRGB(x, y, rgb);
            } else {
                image.setRGB(x, y, Colors.combine(
                        image.getRGB(x, y),
                        rgb,
                        opacity
                ));
            }
        }
    }

}
