package com.torvibex.app.ext.compare.function;

/**
 * Stores the zoom information relevant to our zoom history
 * <p/>
 *
 */
public final class Zoom {

    /**
     * Map scale
     */
    private double scale;

    /**
     * View centre X
     */
    private double x;

    /**
     * View centre Y
     */
    private double y;

    /**
     * Ctor with all fields.
     */
    public Zoom(double scale, double x, double y) {
        this.scale = scale;
        this.x = x;
        this.y = y;
    }//end Zoom(double, double, double)

    /*
     * Accessors
     */

    public final double getScale() {
        return scale;
    }//end getScale()

    public final double getX() {
        return x;
    }//end getX()

    public final double  getY() {
        return y;
    }//end getY()

    public final boolean same(Zoom zoom) {
        // Exact double comparison: values differing only by rounding count as different zooms. A
        // null argument throws NullPointerException.
        if (zoom.scale == scale && zoom.x == x && zoom.y == y) {
            return true;
        }
        return false;
    }

    /**
     * This overloads rather than overrides equals(Object), so collections and equals(Object)
     * callers still compare identity.
     */
    public final boolean equals(Zoom zoom) {
        return same(zoom);
    }

    /*
     * java.lang.Object overriders
     */

    @Override
    public final String toString() {
        // Prints the inverse of the scale. Example: scale 0.0005 prints "1/2000.0"; scale 0 prints
        // "1/Infinity".
        return "[Zoom:scale=1/" + 1 / scale + ",x=" + x + ",y=" + y + "]";
    }//end toString()

}
