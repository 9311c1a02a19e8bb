package com.torvibex.orbitx.uif.printlayout;

import java.awt.geom.Rectangle2D;

/**
 * The space kept free inside the edges of a print block, in millimetres.
 */
public final class Margins {

    private final double top;
    private final double left;
    private final double bottom;
    private final double right;

    public Margins(double top, double left, double bottom, double right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    public double getTop() {
        return top;
    }

    public double getLeft() {
        return left;
    }

    public double getBottom() {
        return bottom;
    }

    public double getRight() {
        return right;
    }

    /** Get the area left inside an area (never negative in size). */
    public Rectangle2D shrink(Rectangle2D area) {
        double width = Math.max(0, area.getWidth() - left - right);
        double height = Math.max(0, area.getHeight() - top - bottom);
        return new Rectangle2D.Double(area.getX() + left, area.getY() + top, width, height);
    }

}
