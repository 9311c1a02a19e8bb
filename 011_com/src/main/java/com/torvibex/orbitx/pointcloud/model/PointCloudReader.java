package com.torvibex.orbitx.pointcloud.model;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.Iterator;

/**
 * Random access to a point cloud file organised in tiles.
 */
public interface PointCloudReader {

    /** Closes the file. */
    void close();

    /** The attributes of the points. */
    PointAttribute[] getPointAttributes() throws Exception;

    /** True if the points carry data with the given attribute name. */
    boolean hasPointData(String name) throws Exception;

    /** The number of points. */
    long getPointCount() throws Exception;

    /** The bounds of the points in the file CRS. */
    SpatialBounds getPointBounds() throws Exception;

    /** The smallest value of an attribute, or null when unknown. */
    AttributeValue getMinAttributeValue(PointAttribute attribute) throws Exception;

    /** The largest value of an attribute, or null when unknown. */
    AttributeValue getMaxAttributeValue(PointAttribute attribute) throws Exception;

    /** All tiles; with baseLevelOnly only the tiles of the full resolution level. */
    TileIndex[] getAllTileIndexes(boolean baseLevelOnly) throws Exception;

    /** Iterates over all tiles; with baseLevelOnly only the full resolution level. */
    Iterator<TileIndex> getTileIndexIterator(boolean baseLevelOnly) throws Exception;

    /**
     * The tiles that overlap a 2D area given in the view CRS, from the level whose point spacing
     * suits the given pixel size (in view units).
     */
    TileIndex[] getTileIndexesBox2D(String cloudCRS, String viewCRS, SpatialBounds area, double pixelSize) throws Exception;

    /** The tiles of the given level that overlap a 2D area given in the view CRS. */
    TileIndex[] getTileIndexesBox2D(String cloudCRS, String viewCRS, SpatialBounds area, int level) throws Exception;

    /** The tiles that overlap a 3D box given in the view CRS, from the level suiting the pixel size. */
    TileIndex[] getTileIndexesBox3D(String cloudCRS, String viewCRS, SpatialBounds box, double pixelSize) throws Exception;

    /** The tiles of the given level that overlap a 3D box given in the view CRS. */
    TileIndex[] getTileIndexesBox3D(String cloudCRS, String viewCRS, SpatialBounds box, int level) throws Exception;

    /**
     * The tiles seen by a 3D view within its fetch radius; clip (view CRS) further limits the
     * area and level fixes the level, each when not null.
     */
    TileIndex[] getTileIndexesView3D(String cloudCRS, ViewDefinition view, SpatialBounds clip, Integer level) throws Exception;

    /** Appends the points of a tile to the list. */
    void readTilePoints(TileIndex tile, ReadRequest request, CloudPointList points) throws Exception;

    /** The points with the given indexes (a slot is null where no point has the index). */
    CloudPoint[] getTilePoints(long[] pointIndexes, ReadRequest request) throws Exception;

    /** True if the format can hold a multi-resolution pyramid. */
    boolean supportsMultiResolution();

    /** True if the file holds a multi-resolution pyramid. */
    boolean hasMultiResolution() throws Exception;

    /** Builds the multi-resolution pyramid of the file. */
    void makeMultiResolution(ProgressMonitor monitor) throws Exception;
}
