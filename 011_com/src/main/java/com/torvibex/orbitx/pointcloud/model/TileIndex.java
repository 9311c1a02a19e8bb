package com.torvibex.orbitx.pointcloud.model;

/**
 * Index entry of a tile of a point cloud: its level, its number in the file, its grid cell, the
 * number of points stored before it on its level and its own point count. A tile can carry a
 * loaded data object (cargo) and its child tiles of the next lower level.
 */
public final class TileIndex {

    private final int level;
    private final int globalIndex;
    private final GridPoint3D gridIndex;
    private final long pointIndex;
    private final int pointCount;

    /** Loaded data of the tile (may be null). */
    private Object cargo;

    /** Child tiles (may be null). */
    private TileIndex[] children;

    /** Creates a tile index. */
    public TileIndex(int level, int globalIndex, GridPoint3D gridIndex, long pointIndex, int pointCount) {
        this.level = level;
        this.globalIndex = globalIndex;
        this.gridIndex = gridIndex;
        this.pointIndex = pointIndex;
        this.pointCount = pointCount;
    }

    public int getLevel() { return level; }

    /** The tile number in the file. */
    public int getGlobalIndex() { return globalIndex; }

    /** The grid cell of the tile in its level tile grid. */
    public GridPoint3D getGridIndex() { return gridIndex; }

    /** The number of points stored before this tile on its level. */
    public long getPointIndex() { return pointIndex; }

    public int getPointCount() { return pointCount; }

    public Object getCargo() { return cargo; }
    public void setCargo(Object cargo) { this.cargo = cargo; }

    public TileIndex[] getChildren() { return children; }
    public void setChildren(TileIndex[] children) { this.children = children; }

    @Override
    public String toString() {
        return "Tile " + globalIndex + " level " + level + " cell " + gridIndex + " (" + pointCount + " points)";
    }
}
