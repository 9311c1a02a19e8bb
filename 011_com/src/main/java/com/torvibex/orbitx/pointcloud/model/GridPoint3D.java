package com.torvibex.orbitx.pointcloud.model;

/**
 * Integer cell index in a 3D grid of a point cloud. Mutable, so one instance can serve as a
 * scratch lookup key; store a {@link #copy()} as a map key.
 */
public final class GridPoint3D implements Comparable<GridPoint3D> {

    /** Index along x. */
    public int x;

    /** Index along y. */
    public int y;

    /** Index along z. */
    public int z;

    /** Creates the point (0,0,0). */
    public GridPoint3D() {
        this(0, 0, 0);
    }

    /** Creates a point. */
    public GridPoint3D(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** A new point with the same indices. */
    public GridPoint3D copy() {
        return new GridPoint3D(x, y, z);
    }

    /** Sets the given point to the index of the cell that holds this one in the next (coarser) level. */
    public void getNextLevelIndex(GridPoint3D parent) {
        parent.x = Math.floorDiv(x, 2);
        parent.y = Math.floorDiv(y, 2);
        parent.z = Math.floorDiv(z, 2);
    }

    /** True if the other point has the same indices. */
    public boolean same(GridPoint3D other) {
        return other != null && x == other.x && y == other.y && z == other.z;
    }

    /** Orders by z, then y, then x. */
    @Override
    public int compareTo(GridPoint3D other) {
        if (z != other.z) return z < other.z ? -1 : 1;
        if (y != other.y) return y < other.y ? -1 : 1;
        if (x != other.x) return x < other.x ? -1 : 1;
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof GridPoint3D) && same((GridPoint3D) o);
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
