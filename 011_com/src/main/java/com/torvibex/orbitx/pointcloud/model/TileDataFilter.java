package com.torvibex.orbitx.pointcloud.model;

import java.util.ArrayList;

/**
 * A filter applied to the points of a tile before the tile is written.
 */
public interface TileDataFilter {

    /**
     * Filters the points of a tile in place.
     *
     * @param crs The point cloud CRS.
     * @param tileGrid The tile grid of the level.
     * @param tile The grid cell of the tile.
     * @param points The tile points; points are removed from this list.
     */
    void filterTileData(String crs, Grid3D tileGrid, GridPoint3D tile, ArrayList<CloudPoint> points) throws Exception;
}
