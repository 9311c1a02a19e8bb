package com.torvibex.orbitx.photo.photo;

import java.awt.geom.Point2D;

/**
 * A correction of the pixels of a camera, sampled on a regular grid of nodes: at each node the
 * offset (dx, dy) that moves the pixel of the ideal camera model onto the pixel of the real image.
 * Between nodes the offsets are interpolated bilinearly; outside the grid the nearest edge holds.
 */
public final class GridCorrection {
    /** Maximum steps of the inverse correction. */
    private static final int INVERSE_STEPS = 20;

    private final int startX, startY;
    private final int stepX, stepY;
    private final int countX, countY;
    private final float[] offsetX, offsetY;

    /**
     * @param startX The pixel column of the first node.
     * @param startY The pixel row of the first node.
     * @param stepX The pixel distance between node columns.
     * @param stepY The pixel distance between node rows.
     * @param countX The number of node columns.
     * @param countY The number of node rows.
     * @param offsetX The column offsets, row by row (countX * countY values).
     * @param offsetY The row offsets, row by row.
     */
    public GridCorrection(int startX, int startY, int stepX, int stepY, int countX, int countY, float[] offsetX, float[] offsetY) {
        if ((countX < 1) || (countY < 1) || (stepX <= 0) || (stepY <= 0)) {
            throw new IllegalArgumentException("GridCorrection : Invalid grid " + countX + "x" + countY + " step " + stepX + "x" + stepY);
        }
        if ((offsetX.length < countX * countY) || (offsetY.length < countX * countY)) {
            throw new IllegalArgumentException("GridCorrection : Expected " + (countX * countY) + " offsets per axis");
        }
        this.startX = startX;
        this.startY = startY;
        this.stepX = stepX;
        this.stepY = stepY;
        this.countX = countX;
        this.countY = countY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    int getStartX() {
        return startX;
    }

    int getStartY() {
        return startY;
    }

    int getStepX() {
        return stepX;
    }

    int getStepY() {
        return stepY;
    }

    int getCountX() {
        return countX;
    }

    int getCountY() {
        return countY;
    }

    float[] getOffsetsX() {
        return offsetX;
    }

    float[] getOffsetsY() {
        return offsetY;
    }

    /**
     * Gives the interpolated offset at a pixel.
     *
     * @param offset Receives the column (x) and row (y) offset.
     */
    void getOffset(double x, double y, Point2D.Double offset) {
        final double gx = Math.max(0.0, Math.min(countX - 1, (x - startX) / stepX));
        final double gy = Math.max(0.0, Math.min(countY - 1, (y - startY) / stepY));
        final int x0 = Math.min((int) gx, countX - 1), y0 = Math.min((int) gy, countY - 1);
        final int x1 = Math.min(x0 + 1, countX - 1), y1 = Math.min(y0 + 1, countY - 1);
        final double fx = gx - x0, fy = gy - y0;
        final int i00 = y0 * countX + x0, i10 = y0 * countX + x1, i01 = y1 * countX + x0, i11 = y1 * countX + x1;
        offset.x = (1 - fx) * (1 - fy) * offsetX[i00] + fx * (1 - fy) * offsetX[i10] + (1 - fx) * fy * offsetX[i01] + fx * fy * offsetX[i11];
        offset.y = (1 - fx) * (1 - fy) * offsetY[i00] + fx * (1 - fy) * offsetY[i10] + (1 - fx) * fy * offsetY[i01] + fx * fy * offsetY[i11];
    }

    /**
     * Moves an ideal pixel onto the real image.
     *
     * @param pixel The ideal pixel, replaced by the real one.
     */
    public void correct(Point2D.Double pixel) {
        final Point2D.Double offset = new Point2D.Double();
        getOffset(pixel.x, pixel.y, offset);
        pixel.x += offset.x;
        pixel.y += offset.y;
    }

    /**
     * Moves a real image pixel back to the ideal camera model, by fixed-point iteration.
     *
     * @param pixel The real pixel, replaced by the ideal one.
     */
    void uncorrect(Point2D.Double pixel) {
        final double rx = pixel.x, ry = pixel.y;
        final Point2D.Double offset = new Point2D.Double();
        double x = rx, y = ry;
        for (int i = 0; i < INVERSE_STEPS; i++) {
            getOffset(x, y, offset);
            final double nx = rx - offset.x, ny = ry - offset.y;
            final boolean done = (Math.abs(nx - x) < 1.0e-6) && (Math.abs(ny - y) < 1.0e-6);
            x = nx;
            y = ny;
            if (done) break;
        }
        pixel.x = x;
        pixel.y = y;
    }

    @Override
    public String toString() {
        return "[GridCorrection:start=" + startX + "," + startY + ",step=" + stepX + "," + stepY + ",count=" + countX + "x" + countY + "]";
    }
}
