package com.torvibex.orbitx.uif.viewport.standard;

/**
 * One step of a zoom history: the scale and the center of a view.
 */
public final class Zoom {

    /** The map scale */
    private double scale;
    /** The view center */
    private double x;
    private double y;

    /**
     * Create a zoom.
     * @param scale - the map scale
     * @param x - the x of the view center
     * @param y - the y of the view center
     */
    public Zoom(double scale, double x, double y) {
        this.scale = scale;
        this.x = x;
        this.y = y;
    }

    /** Get the map scale. */
    public double getScale() {
        return scale;
    }

    /** Get the x of the view center. */
    public double getX() {
        return x;
    }

    /** Get the y of the view center. */
    public double getY() {
        return y;
    }

    @Override
    public String toString() {
        return "[Zoom:scale=1/" + (1 / scale) + ",x=" + x + ",y=" + y + "]";
    }
}
