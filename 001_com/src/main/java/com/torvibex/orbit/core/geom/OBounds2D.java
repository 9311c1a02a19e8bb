package com.torvibex.orbit.core.geom;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;

/**
 * 2D bounds, empty (invalid) until a point is added.
 */
public final class OBounds2D {
    private double minX, minY, maxX, maxY;

    /** Creates empty bounds. */
    public OBounds2D() {
        clear();
    }

    /** Creates bounds from the X and Y of spatial bounds; invalid bounds give empty bounds. */
    public static OBounds2D fromBounds(SpatialBounds bounds) {
        OBounds2D result = new OBounds2D();
        if (bounds != null && bounds.isValid()) {
            result.addXY(bounds.getMinX(), bounds.getMinY());
            result.addXY(bounds.getMaxX(), bounds.getMaxY());
        }
        return result;
    }

    /** Empties the bounds. */
    public void clear() {
        minX = minY = Double.POSITIVE_INFINITY;
        maxX = maxY = Double.NEGATIVE_INFINITY;
    }

    /** Tells if the bounds hold at least one point. */
    public boolean isValid() {
        return minX <= maxX && minY <= maxY;
    }

    /** Extends the bounds to a point. */
    public void addXY(double x, double y) {
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
    }

    /** Extends the bounds to other bounds, when these are valid. */
    public void addBounds2D(OBounds2D other) {
        if (!other.isValid()) return;
        addXY(other.minX, other.minY);
        addXY(other.maxX, other.maxY);
    }

    /** Grows valid bounds by a margin on every side. */
    public void addMargin(double margin) {
        if (!isValid()) return;
        minX -= margin;
        minY -= margin;
        maxX += margin;
        maxY += margin;
    }

    /** Gets the minimum X. */
    public double getMinX() {
        return minX;
    }

    /** Gets the minimum Y. */
    public double getMinY() {
        return minY;
    }

    /** Gets the maximum X. */
    public double getMaxX() {
        return maxX;
    }

    /** Gets the maximum Y. */
    public double getMaxY() {
        return maxY;
    }

    /** Gets the size in X. */
    public double getWidth() {
        return maxX - minX;
    }

    /** Gets the size in Y. */
    public double getHeight() {
        return maxY - minY;
    }

    /** Gets the minimum corner. */
    public OPoint2D getMin() {
        return new OPoint2D(minX, minY, false);
    }

    /** Gets the maximum corner. */
    public OPoint2D getMax() {
        return new OPoint2D(maxX, maxY, false);
    }

    /** Converts to spatial bounds. */
    public SpatialBounds toSpatialBounds() {
        return SpatialBounds.fromXY(minX, minY, maxX, maxY);
    }

    @Override
    public String toString() {
        return "[OBounds2D:" + minX + "," + minY + "," + maxX + "," + maxY + "]";
    }
}
