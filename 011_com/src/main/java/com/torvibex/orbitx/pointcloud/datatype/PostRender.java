package com.torvibex.orbitx.pointcloud.datatype;

import com.torvibex.orbit.core.render.buffer.ColorBuffer;
import com.torvibex.orbit.core.render.buffer.DepthBuffer;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;

/**
 * Post-processing of a rendered point cloud layer buffer. With filled rendering, empty pixels
 * between drawn points are filled: an empty pixel with drawn pixels on both sides, horizontally
 * or vertically, takes the color and depth of the nearer of the two.
 */
final class PostRender {

    /** No instances. */
    private PostRender() {
    }

    /** Applies the post-processing that the render parameters ask for to the layer buffer. */
    static void apply(ViewBuffer buffer, PointCloudLayer.RenderParameters parameters) {
        if (!parameters.isFilledRendering()) return;
        ColorBuffer colors = buffer.getColorBuffer();
        DepthBuffer depths = buffer.getDepthBuffer();
        int x0 = colors.getOffsetX();
        int y0 = colors.getOffsetY();
        int w = colors.getWidth();
        int h = colors.getHeight();

        // Decide the fills first, so filled pixels don't spread further.
        int[] fillColor = new int[w * h];
        double[] fillDepth = new double[w * h];
        for (int y = y0 + 1; y < y0 + h - 1; y++) {
            for (int x = x0 + 1; x < x0 + w - 1; x++) {
                if (depths.getDepth(x, y) > 0.0) continue;
                int i = (y - y0) * w + (x - x0);
                pickNearer(depths, colors, x - 1, y, x + 1, y, fillColor, fillDepth, i);
                pickNearer(depths, colors, x, y - 1, x, y + 1, fillColor, fillDepth, i);
            }
        }
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                int i = (y - y0) * w + (x - x0);
                if (fillDepth[i] > 0.0) {
                    colors.setColor(x, y, fillColor[i]);
                    depths.addDepth(x, y, fillDepth[i]);
                }
            }
        }
    }

    /* Keeps the nearer of two drawn pixels as fill candidate i. */
    private static void pickNearer(DepthBuffer depths, ColorBuffer colors, int xa, int ya, int xb, int yb,
                                   int[] fillColor, double[] fillDepth, int i) {
        double da = depths.getDepth(xa, ya);
        double db = depths.getDepth(xb, yb);
        if (da <= 0.0 || db <= 0.0) return;
        boolean aNearer = da <= db;
        double d = aNearer ? da : db;
        if (fillDepth[i] > 0.0 && fillDepth[i] <= d) return;
        fillDepth[i] = d;
        fillColor[i] = aNearer ? colors.getColor(xa, ya) : colors.getColor(xb, yb);
    }
}
