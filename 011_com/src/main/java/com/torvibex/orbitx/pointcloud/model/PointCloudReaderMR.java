package com.torvibex.orbitx.pointcloud.model;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;

/**
 * A reader of a multi-resolution point cloud: levels of blocks of tiles, level 0 holding all
 * points and each next level a thinned copy.
 */
public interface PointCloudReaderMR extends PointCloudReader {

    /** The file name. */
    String getFileName();

    /** The CRS of the file, or null. */
    String getFileCRS();

    /** A property of the file, such as "metricCellSize" (a Double), or null. */
    Object getProperty(String name);

    int getLevelCount() throws Exception;

    long getLevelPointCount(int level) throws Exception;

    SpatialBounds getLevelPointBounds(int level) throws Exception;

    /** The grid of the blocks of a level. */
    Grid3D getLevelBlockGrid(int level) throws Exception;

    /** The grid of the tiles of a level. */
    Grid3D getLevelTileGrid(int level) throws Exception;

    BlockIndex[] getBlockIndexes(int level) throws Exception;

    TileIndex[] getBlockTileIndexes(BlockIndex block) throws Exception;

    /** A reader over the levels from firstLevel on (levelCount levels). */
    PointCloudReaderMR clipToLevelRange(int firstLevel, int levelCount) throws Exception;

    /** A reader over the levels whose point spacing is at least the pixel size (in view units). */
    PointCloudReaderMR clipToPixelSize(String cloudCRS, String viewCRS, double pixelSize) throws Exception;

    /** A reader that applies a point selection. */
    PointCloudReaderMR clipToSelection(PointCloudSelectionParameters selection) throws Exception;

    /** Adds a computed attribute read from an attribute file (clearance, rutting, color-by). */
    void setDynamicAttribute(String name, PointCloudAttributeParameters parameters) throws Exception;
}
