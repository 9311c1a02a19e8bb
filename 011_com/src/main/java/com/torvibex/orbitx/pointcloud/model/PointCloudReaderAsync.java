package com.torvibex.orbitx.pointcloud.model;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.tool.io.FileContents;

/**
 * A multi-resolution reader whose index and point reads come in two steps: a first call with
 * empty file contents requests the file parts it needs, a second call with the loaded contents
 * decodes them. Many requests can so be loaded at once.
 */
public interface PointCloudReaderAsync {

    /** Closes the file. */
    void close();

    String getFileCRS();

    PointAttribute[] getPointAttributes() throws Exception;

    int getLevelCount() throws Exception;

    SpatialBounds getLevelPointBounds(int level) throws Exception;

    Grid3D getLevelBlockGrid(int level) throws Exception;

    Grid3D getLevelTileGrid(int level) throws Exception;

    BlockIndex[] getBlockIndexes(int level) throws Exception;

    AttributeValue getMinAttributeValue(PointAttribute attribute) throws Exception;

    AttributeValue getMaxAttributeValue(PointAttribute attribute) throws Exception;

    /** Requests (empty contents) or decodes (loaded contents) the blocks of a level. */
    BlockIndex[] getBlockIndexes2(int level, FileContents contents) throws Exception;

    /** Requests (empty contents) or decodes (loaded contents) the tiles of a block. */
    TileIndex[] getBlockTileIndexes2(BlockIndex block, FileContents contents) throws Exception;

    /** Requests (empty contents) or decodes (loaded contents) the points of a tile. */
    CloudPointList readTilePoints2(TileIndex tile, ReadRequest request, FileContents contents) throws Exception;
}
