package com.torvibex.orbit.core.geom;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;

/**
 * A pixel position with the index of the item it belongs to.
 */
public final class PixelPoint {
    private final int index;
    private final Coord2dDouble coordinate;

    /** Creates a pixel point. */
    public PixelPoint(int index, double x, double y) {
        this.index = index;
        this.coordinate = new Coord2dDouble(x, y);
    }

    /** Gets the index. */
    public int getIndex() {
        return index;
    }

    /** Gets the pixel position. */
    public Coord2dDouble getCoordinate() {
        return coordinate;
    }
}
