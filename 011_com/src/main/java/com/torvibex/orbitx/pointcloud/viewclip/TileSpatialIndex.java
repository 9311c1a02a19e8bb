package com.torvibex.orbitx.pointcloud.viewclip;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.rendergl.layer.ObjectBlock;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.GridPoint3D;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * It combines the data block index tree ({@link Level} and {@link Block}
 * objects) with the data loaded into memory ({@link TileIndex} objects).
 * It selects the visible tiles of a view for dynamic level of detail and
 * releases tile data whose object blocks have been closed.
 */
public final class TileSpatialIndex
{
    /**
     * The array index equals the level number (getIndex, BlockIndex.getLevel). Child tiles lie one
     * index lower, so index 0 is the finest level and the last index is the coarsest.
     */
    private Level[] levels;
    private SpatialBounds dataBounds;
    private ArrayList<Block> rootBlocks;

    public TileSpatialIndex(Level[] levels, SpatialBounds dataBounds)
    {
        this.levels = levels;
        this.dataBounds = dataBounds;
        // Root blocks are computed once, from the blocks present at construction. Blocks loaded
        // later through setLevelBlocks do not change this list.
        this.rootBlocks = findRootBlocks();
    }

    private ArrayList<Block> findRootBlocks()
    {
        // Only the six coarsest levels are scanned. For example, 10 levels scan indices 4 to 9,
        // and fewer than six levels scan from 0. Blocks below the start level never become roots.
        int startLevel = levels.length - 6;
        if (startLevel < 0) startLevel = 0;

        Message.print("TileSpatialIndex",
                      "Finding root blocks starting at level index " + startLevel + " of " + levels.length);

        ArrayList<Block> roots = new ArrayList<Block>();
        // This point is reused as the output of getNextLevelIndex for every block, so it is
        // overwritten on each iteration.
        GridPoint3D parent = new GridPoint3D(0, 0, 0);
        for (int i = startLevel; i < levels.length; i++)
        {
            Level level = levels[i];
            for (Block block : level.getBlocks())
            {
                // a block is a root block if the next level holds no block
                // at its parent index
                boolean rootBlock = true;
                // Blocks of the last, coarsest level have no next level and are always roots.
                if (i + 1 < levels.length)
                {
                    block.getBlockIndex().getGridIndex().getNextLevelIndex(parent);
                    rootBlock = (levels[i + 1].findBlock(parent) == null);
                    if (rootBlock)
                    {
                        Message.print("TileSpatialIndex",
                                      "Block L" + i + " " + block.getBlockIndex().getGridIndex() + " " +
                                      "is non-top root");
                    }
                }

                if (rootBlock)
                {
                    roots.add(block);
                }
            }
        }

        Message.print("TileSpatialIndex", "Found " + roots.size() + " root blocks");
        return roots;
    }

    // ************************************************************************************************
    //
    // Access to the block index and tile index structure
    //
    // ************************************************************************************************

    /**
     * Returns the number of levels.
     */
    public final int getLevelCount()
    { return levels.length; }

    /**
     * Returns the level of given index.
     */
    public final Level getLevel(int levelIndex)
    { return levels[levelIndex]; }

    public final SpatialBounds getDataBounds()
    { return dataBounds; }

    public final void setLevelBlocks(Level level,
                                     BlockIndex[] blocks)
    {
        // A null array leaves the level's current block list untouched.
        if (blocks == null) return;

        // New blocks hold no tiles until setBlockTiles supplies them.
        Block[] blockBuffer = new Block[blocks.length];
        for (int i = 0; i < blocks.length; i++)
        { blockBuffer[i] = new Block(blocks[i]); }

        level.setBlockList(blockBuffer);
        Message.print("TileSpatialIndex",
                      "Loaded " + blocks.length + " blocks for level " + level.getIndex());
    }

    public final void setBlockTiles(BlockIndex blockIndex, TileIndex[] tiles)
    {
        // find block by grid index and level
        Block block = levels[blockIndex.getLevel()]
                .getBlock(blockIndex);
        block.setTiles(tiles);
    }

    // ************************************************************************************************
    //
    // Render selected tiles data in view
    //
    // ************************************************************************************************

    /**
     * Tries to resolve the child tiles of a tile. If the children haven't been
     * resolved already, the child level is recorded as missed when it has no
     * blocks, and child blocks without tiles are recorded as missed blocks.
     */
    private static boolean resolveChildren(TileIndex tile, Level
            childLevel, ArrayList<TileIndex> resolvedChildren,
                                           ArrayList<Level> missedLevels,
                                           ArrayList<BlockIndex> missedBlocks)
    {
        // resolve child tiles (of index tree)
        resolvedChildren.clear();
        // Children cached by an earlier pass are returned as they are. There may be fewer than
        // eight, or none.
        TileIndex[] children = tile.getChildren();
        if (children != null)
        {
            for (TileIndex child : children)
            { resolvedChildren.add(child); }
            return true;
        }

        // child tiles haven't been defined, try querying tile block
        boolean resolved = true;
        if (childLevel.getBlockCount() == 0)
        {
            // The contains check records each level only once per pass.
            if (!missedLevels.contains(childLevel))
            {
                // no block definitions for this level are available
                missedLevels.add(childLevel);
            }
            return false;
        }

        // There are actually blocks defined, get block and tile definition.
        // The index for the eight potential child tiles is constructed by
        // multiplying the coordinates of the current index by factor 2.
        GridPoint3D tileIndex = tile.getGridIndex();
        // The children of (3,1,0) are x 6 to 7, y 2 to 3 and z 0 to 1, eight indices in all.
        GridPoint3D childIndex = new GridPoint3D(0, 0, 0);
        for (int k = 0; k < 2; k++)
        {
            for (int j = 0; j < 2; j++)
            {
                for (int i = 0; i < 2; i++)
                {
                    childIndex.x = tileIndex.x * 2 + i;
                    childIndex.y = tileIndex.y * 2 + j;
                    childIndex.z = tileIndex.z * 2 + k;

                    Block block = childLevel.getTileBlock(childIndex);

                    // A failed lookup marks the result unresolved but the loop continues, so every
                    // missing block of the eight children is found in the same pass.
                    if (block == null)
                    {
                        Message.printWarning("TileSpatialIndex",
                                             "Unable to find tile block " + childIndex + " in " +
                             "child level " + childLevel.getIndex() + " (" +
                             childLevel.getBlockCount() + " blocks)");
                        resolved = false;
                        continue;
                    }

                    if (!block.hasTiles())
                    {
                        // The block is added once per child index that falls in it, so it can
                        // appear up to eight times.
                        missedBlocks.add(block.getBlockIndex());
                        resolved = false;
                        continue;
                    }

                    TileIndex child = block.getTile(childIndex);
                    // A block with tiles but no tile at this index is an empty octant. It is
                    // skipped without failing the resolution.
                    if (child != null)
                    { resolvedChildren.add(child); }
                }
            }
        }

        // Only a complete resolution is cached. On failure the partial list stays in
        // resolvedChildren and callers ignore it. toArray copies the list, so the next clear()
        // leaves the cache intact.
        if (resolved)
        {
            // keep the resolved children for the next passes
            tile.setChildren(resolvedChildren.toArray(new TileIndex[0]));
        }
        return resolved;
    }

    private static ObjectBlock fetchCargo(TileIndex tile)
    {
        if (tile.getCargo() == null) return null;
        ObjectBlock cargo = (ObjectBlock) tile.getCargo();

        // Dropping closed cargo makes the tile count as unloaded, so it gets requested again.
        if (cargo.isClosed())
        {
            // closed cargo is no longer usable
            tile.setCargo(null);
            cargo = null;
        }

        return cargo;
    }

    private static void splitLoadedTiles(ViewRequest request,
                                         ArrayList<TileIndex> tiles,
                                         ArrayList<TileIndex> unloadedRef)
    {
        unloadedRef.clear();
        for (TileIndex tile : tiles)
        {
            ObjectBlock cargo = fetchCargo(tile);
            if (cargo == null)
            {
                unloadedRef.add(tile);
            }
            else
            {
                // Loaded children are touched even while the parent is still drawn instead, so
                // they stay in memory until their siblings arrive.
                cargo.setAccessTime(request.getFrameTime());
            }
        }
    }

    /**
     * Adds visible tiles from set to visible list or, where their voxels get
     * too large in the view and all children are loaded, their children of
     * the lower level, and fills the lists of missed levels, missed blocks
     * and missed tiles.
     */
    private void selectVisibleTiles(ViewRequest request,
                                    Level level, TileIndex[] tiles,
                                    ArrayList<Level> missedLevels,
                                    ArrayList<BlockIndex> missedBlocks,
                                    ArrayList<TileIndex> missedTiles,
                                    ArrayList<TileIndex> visibleRef)
    {
        if (tiles == null) return;

        ArrayList<TileIndex> resolvedChildren = new ArrayList<TileIndex>();
        ArrayList<TileIndex> unloadedChildren = new ArrayList<TileIndex>();

        for (TileIndex tile : tiles)
        {
            // do not display tiles that aren't in view-frustum
            if (!request.isVisibleSpatialBox(level.getTileGrid().getTileBounds(tile.getGridIndex())
                    .getIntersection(dataBounds))) continue;

            ObjectBlock cargo = fetchCargo(tile);
            boolean tileLoaded = (cargo != null);

            // touch object blocks to keep them in memory
            if (tileLoaded)
            {
                cargo.setAccessTime(request.getFrameTime());
            }
            else
            {
                // This tile's data is not in the memory and will be requested.
                missedTiles.add(tile);
            }

            // projected voxel size in viewport pixels
            double projectedVoxelSizeInPixels = request.getTileVoxelSizeInViewPixels(
                    level.getIndex(), level.getTileGrid(), tile);

            // check whether tile should be used with loaded/unloaded children
            boolean subdivisionTriggered = ((level.getIndex() > 0) && ((projectedVoxelSizeInPixels * 0.5) >= (request.getMaxPixelsPerVoxel() * 0.75) * request.getDynamicLoadFactor()));

            if (subdivisionTriggered)
            {
                // voxel size based threshold is reached,
                // therefore find child tiles to split tile
                Level childLevel = levels[level.getIndex() - 1];
                boolean childrenResolved = resolveChildren(tile, childLevel, resolvedChildren, missedLevels, missedBlocks);

                if (!childrenResolved)
                {

                    // resolving children failed, so just using this tile even if voxel size is exceeded
                    if (tileLoaded) visibleRef.add(tile);
                } else
                {
                    // check if children are loaded (have data that is not closed)
                    splitLoadedTiles(request, resolvedChildren, unloadedChildren);

                    // Either the parent or all of its children is drawn, never a mix. No region is
                    // drawn twice, and none is left empty while children load.
                    if (unloadedChildren.size() == 0)
                    {
                        // all child tiles are currently in memory -> ready for render
                        TileIndex[] children = resolvedChildren.toArray(new TileIndex[0]);
                        // Each recursion step goes one level finer and stops at level 0 at the
                        // latest.
                        selectVisibleTiles(request, childLevel, children, missedLevels, missedBlocks, missedTiles, visibleRef);
                    } else
                    {
                        // request the unloaded children and keep this tile meanwhile
                        for (TileIndex unloadedChild : unloadedChildren)
                        { missedTiles.add(unloadedChild); }
                        if (tileLoaded) visibleRef.add(tile);

                    }
                }

            } else
            {
                // either the voxels are small enough or it is the lowest level
                if (tileLoaded)
                {
                    // tile data is available in memory,
                    // so add the loaded tile to the list of visible ones
                    visibleRef.add(tile);
                }
            }
        }
    }

    /**
     * Selects the tiles of one rendering pass for the given ViewRequest.
     * The lists are out params.
     */
    public final void renderView3D(ViewRequest request,
                                   ObjectPool pool,
                                   ArrayList<Level> missedLevels,
                                   ArrayList<BlockIndex> missedBlocks,
                                   ArrayList<TileIndex> missedTiles,
                                   ArrayList<TileIndex> visibleTilesRef)
    {
        // Only the visible list is cleared. The missed lists accumulate across calls, so the
        // caller must clear them.
        visibleTilesRef.clear();
        for (Block rootBlock : rootBlocks)
        {
            Block block = rootBlock;
            Level level = levels[block.getBlockIndex().getLevel()];

            // A root block outside the view is skipped as a whole before any of its tiles are
            // tested.
            if (!request.isVisibleSpatialBox(block.getBounds(level).getIntersection(dataBounds)))
            { continue; }

            // test block tree
            selectVisibleTiles(request, level, block.getTiles(missedBlocks),
                               missedLevels, missedBlocks, missedTiles,
                               visibleTilesRef);
        }
    }

    /**
     * Drops the cargo references of all tiles whose object blocks are closed.
     */
    public final void doGarbageCollect()
    {
        for (Level level : levels)
        {
            for (Block block : level.getBlocks())
            {
                if (!block.hasTiles())
                { continue; }

                // The cast selects the list overload of getTiles, and null passes no missed-block
                // list.
                for (TileIndex tile : block.getTiles((ArrayList<BlockIndex>)null))
                {
                    // Only cargo references are dropped. Tiles and their cached children stay.
                    if ((tile.getCargo() != null) &&
                        (((ObjectBlock) tile.getCargo()).isClosed()))
                    { tile.setCargo(null); }
                }
            }
        }
    }

    /**
     * Ensures that loaded point data is not referenced anymore.
     */
    public final void flushPointData()
    {
        // set TileIndex.cargo references to null
        for (Level level : levels)
        {
            for (Block block : level.getBlocks())
            {
                if (!block.hasTiles())
                { continue; }

                // Open cargo is dropped here too, without being closed.
                for (TileIndex tile : block.getTiles((ArrayList<BlockIndex>)null))
                { tile.setCargo(null); }
            }
        }
    }
}
