package com.torvibex.orbitx.pointcloud.viewclip;

import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.Grid3D;
import com.torvibex.orbitx.pointcloud.model.GridPoint3D;

import java.util.TreeMap;

/**
 * A level of the spatial index: its block and tile grids and its blocks.
 */
public final class Level
{
    private final int index;
    private final Grid3D blockGrid;
    private final Grid3D tileGrid;
    private Block[] blocks;

    /** The blocks by grid index. */
    private TreeMap<GridPoint3D, Block> blockMap;

    /** Scratch index for lookups. */
    private final GridPoint3D lookup = new GridPoint3D();

    /** Creates a level. */
    public Level(int index, Grid3D blockGrid, Grid3D tileGrid, Block[] blocks)
    {
        this.index = index;
        this.blockGrid = blockGrid;
        this.tileGrid = tileGrid;
        setBlockList(blocks);
    }

    /** The level number (0 is the finest). */
    public final int getIndex()
    { return index; }

    final Grid3D getBlockGrid()
    { return blockGrid; }

    public final Grid3D getTileGrid()
    { return tileGrid; }

    public final Block[] getBlocks()
    { return blocks; }

    public final int getBlockCount()
    { return blocks.length; }

    /** Replaces the blocks of the level. */
    public final void setBlockList(Block[] blocks)
    {
        this.blocks = blocks;
        this.blockMap = new TreeMap<GridPoint3D, Block>();
        for (Block block : blocks)
        { blockMap.put(block.getBlockIndex().getGridIndex(), block); }
    }

    /** The block at a grid index of the block grid, or null. */
    public final Block findBlock(GridPoint3D blockGridIndex)
    { return blockMap.get(blockGridIndex); }

    /** The block of this level with the grid index of the given block index, or null. */
    public final Block getBlock(BlockIndex blockIndex)
    { return findBlock(blockIndex.getGridIndex()); }

    /** The block that holds the tile at a grid index of the tile grid, or null. */
    public final synchronized Block getTileBlock(GridPoint3D tileGridIndex)
    {
        double x = tileGrid.getX0() + (tileGridIndex.x + 0.5) * tileGrid.getCellSizeX();
        double y = tileGrid.getY0() + (tileGridIndex.y + 0.5) * tileGrid.getCellSizeY();
        double z = tileGrid.getZ0() + (tileGridIndex.z + 0.5) * tileGrid.getCellSizeZ();
        lookup.x = blockGrid.getTileIndexX(x);
        lookup.y = blockGrid.getTileIndexY(y);
        lookup.z = blockGrid.getTileIndexZ(z);
        return findBlock(lookup);
    }

    @Override
    public String toString()
    { return "Level " + index + " (" + blocks.length + " blocks)"; }
}
