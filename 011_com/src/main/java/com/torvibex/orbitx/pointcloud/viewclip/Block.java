package com.torvibex.orbitx.pointcloud.viewclip;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.GridPoint3D;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * A block of the spatial index: its index entry and, once loaded, its tiles.
 */
public final class Block
{
    private final BlockIndex blockIndex;

    /** The tiles (null until loaded). */
    private TileIndex[] tiles;

    /** The tiles by grid index (null until loaded). */
    private TreeMap<GridPoint3D, TileIndex> tileMap;

    /** Creates a block without tiles. */
    public Block(BlockIndex blockIndex)
    {
        this.blockIndex = blockIndex;
    }

    public final BlockIndex getBlockIndex()
    { return blockIndex; }

    /** The bounds of the block cell in the block grid of its level. */
    public final SpatialBounds getBounds(Level level)
    { return level.getBlockGrid().getTileBounds(blockIndex.getGridIndex()); }

    /** True once the tiles are loaded. */
    public final boolean hasTiles()
    { return tiles != null; }

    /** Sets the loaded tiles. */
    public final void setTiles(TileIndex[] tiles)
    {
        this.tiles = tiles;
        this.tileMap = new TreeMap<GridPoint3D, TileIndex>();
        for (TileIndex tile : tiles)
        { tileMap.put(tile.getGridIndex(), tile); }
    }

    /**
     * The tiles; while they are not loaded null is returned and the block index is added to the
     * missed blocks (when that list is not null).
     */
    public final TileIndex[] getTiles(ArrayList<BlockIndex> missedBlocks)
    {
        if (tiles == null && missedBlocks != null)
        { missedBlocks.add(blockIndex); }
        return tiles;
    }

    /** The tile at a grid index of the tile grid, or null. */
    public final TileIndex getTile(GridPoint3D tileGridIndex)
    { return (tileMap == null) ? null : tileMap.get(tileGridIndex); }
}
