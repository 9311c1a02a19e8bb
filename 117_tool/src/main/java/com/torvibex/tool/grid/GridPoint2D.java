package com.torvibex.tool.grid;

/**
 * Integer cell index in a 2D grid. Mutable, so one instance can serve as a scratch lookup key;
 * store a {@link #copy()} as a map key.
 */
public final class GridPoint2D implements Comparable<GridPoint2D> {
    /** Column index. */
    public int x;
    /** Row index. */
    public int y;

    /**
     * Creates the point (0,0).
     */
    public GridPoint2D() {
        this(0, 0);
    }

    /**
     * Creates a point.
     * @param x column index
     * @param y row index
     */
    public GridPoint2D(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Returns a new point with the same indices.
     * @return the copy
     */
    public GridPoint2D copy() {
        return new GridPoint2D(x, y);
    }

    /**
     * Orders by row (y), then column (x).
     */
    @Override
    public int compareTo(GridPoint2D other) {
        if (y != other.y) {
            return y < other.y ? -1 : 1;
        }
        if (x != other.x) {
            return x < other.x ? -1 : 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GridPoint2D)) {
            return false;
        }
        GridPoint2D p = (GridPoint2D) o;
        return x == p.x && y == p.y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
