package com.torvibex.orbitx.pointcloud.model;

/**
 * Index entry of a block of a point cloud: a group of tiles of one level. It holds its level, its
 * number in the file, its grid cell, where its tiles and points start and how many there are.
 */
public final class BlockIndex {

    private final int level;
    private final int globalIndex;
    private final GridPoint3D gridIndex;
    private final long tileIndex;
    private final int tileCount;
    private final long pointIndex;
    private final long pointCount;

    /** Creates a block index. */
    public BlockIndex(int level, int globalIndex, GridPoint3D gridIndex, long tileIndex, int tileCount,
                      long pointIndex, long pointCount) {
        this.level = level;
        this.globalIndex = globalIndex;
        this.gridIndex = gridIndex;
        this.tileIndex = tileIndex;
        this.tileCount = tileCount;
        this.pointIndex = pointIndex;
        this.pointCount = pointCount;
    }

    public int getLevel() { return level; }

    /** The block number in the file. */
    public int getGlobalIndex() { return globalIndex; }

    /** The grid cell of the block in its level block grid. */
    public GridPoint3D getGridIndex() { return gridIndex; }

    /** The index of the first tile of the block. */
    public long getTileIndex() { return tileIndex; }

    public int getTileCount() { return tileCount; }

    /** The index of the first point of the block. */
    public long getPointIndex() { return pointIndex; }

    public long getPointCount() { return pointCount; }

    @Override
    public String toString() {
        return "Block " + globalIndex + " level " + level + " cell " + gridIndex + " (" + tileCount + " tiles, " + pointCount + " points)";
    }
}
