package com.torvibex.tool.grid;

/**
 * Integer cell index in a 3D grid. Mutable, so one instance can serve as a scratch lookup key;
 * store a {@link #copy()} as a map key.
 */
public final class GridPoint3D implements Comparable<GridPoint3D> {
    /** Index along x. */
    public int x;
    /** Index along y. */
    public int y;
    /** Index along z. */
    public int z;

    /**
     * Creates the point (0,0,0).
     */
    public GridPoint3D() {
        this(0, 0, 0);
    }

    /**
     * Creates a point.
     * @param x index along x
     * @param y index along y
     * @param z index along z
     */
    public GridPoint3D(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Returns a new point with the same indices.
     * @return the copy
     */
    public GridPoint3D copy() {
        return new GridPoint3D(x, y, z);
    }

    /**
     * Orders by z, then y, then x.
     */
    @Override
    public int compareTo(GridPoint3D other) {
        if (z != other.z) {
            return z < other.z ? -1 : 1;
        }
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
        if (!(o instanceof GridPoint3D)) {
            return false;
        }
        GridPoint3D p = (GridPoint3D) o;
        return x == p.x && y == p.y && z == p.z;
    }

    @Override
    public int hashCode() {
        return (31 * x + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + "," + z + ")";
    }
}
