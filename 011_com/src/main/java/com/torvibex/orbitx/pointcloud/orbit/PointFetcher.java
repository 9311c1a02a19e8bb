package com.torvibex.orbitx.pointcloud.orbit;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;
import com.torvibex.tool.message.Message;

import java.util.Iterator;

/**
 * Iterates over the points of a point cloud reader as models, one model per tile. The tiles are
 * either a given array or, when that is null, all base level tiles of the reader.
 */
final class PointFetcher implements ModelIterator {

    private final ModelDefinition modelDefinition;
    private final ReadRequest request;
    private final PointCloudReader reader;
    private final TileIndex[] tiles;

    /** Iterator over all tiles (used when tiles is null). */
    private Iterator<?> iterator;

    /** The next tile of the array. */
    private int nextTile;

    /** The point buffer. */
    private final CloudPointList points;

    /** True once closed. */
    private boolean closed;

    PointFetcher(ModelDefinition modelDefinition, ReadRequest request, PointCloudReader reader,
                 TileIndex[] tiles, Iterator<?> iterator) {
        this.modelDefinition = modelDefinition;
        this.request = request;
        this.reader = reader;
        this.tiles = tiles;
        this.iterator = iterator;
        this.nextTile = 0;
        this.points = new CloudPointList(null);
    }

    @Override
    public ModelDefinition getModelDefinition() {
        return modelDefinition;
    }

    /** The number of tiles, or -1 when iterating over all tiles. */
    @Override
    public int getBlockCount() {
        return tiles == null ? -1 : tiles.length;
    }

    /** The points of the next tile, or null at the end. */
    @Override
    public Model nextBlock() throws Exception {
        if (closed) return null;
        TileIndex tile;
        if (tiles != null) {
            if (nextTile >= tiles.length) return null;
            tile = tiles[nextTile++];
        } else {
            if (iterator == null || !iterator.hasNext()) return null;
            tile = (TileIndex) iterator.next();
        }
        points.clear();
        reader.readTilePoints(tile, request, points);
        Model model = Model.create(modelDefinition);
        for (CloudPoint point : points.getList()) {
            model.addObject(PointCloudDataSet.createObject(point, request, modelDefinition), false);
        }
        return model;
    }

    @Override
    public void rewind() {
        nextTile = 0;
        if (tiles == null) {
            try {
                iterator = reader.getTileIndexIterator(true);
            } catch (Exception e) {
                Message.printError("PointFetcher", e, "Can't restart the tile iteration");
                iterator = null;
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        points.clear();
    }
}
