package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Provides the points of one level of a multi-resolution reader.
 */
public final class StandardProviderMR extends StandardProvider {

    /** The reader. */
    private final PointCloudReaderMR reader;

    /** The level. */
    private final int level;

    /** Provides the points of a level of the reader, closing it with the provider when asked. */
    public StandardProviderMR(PointCloudReaderMR reader, boolean closeReader, int level, ReadRequest request) {
        super(reader, closeReader, request);
        this.reader = reader;
        this.level = level;
    }

    /** The tiles of all blocks of the level. */
    @Override
    protected Iterator<TileIndex> startTiles() throws Exception {
        ArrayList<TileIndex> tiles = new ArrayList<TileIndex>();
        for (BlockIndex block : reader.getBlockIndexes(level)) {
            Collections.addAll(tiles, reader.getBlockTileIndexes(block));
        }
        return tiles.iterator();
    }

    /** The number of points of the level. */
    @Override
    public long getPointCountEstimate() throws Exception {
        return reader.getLevelPointCount(level);
    }
}
