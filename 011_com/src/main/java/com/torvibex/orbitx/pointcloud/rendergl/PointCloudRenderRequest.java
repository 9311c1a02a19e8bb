package com.torvibex.orbitx.pointcloud.rendergl;

import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.viewclip.TileSpatialIndex;
import com.torvibex.orbitx.pointcloud.viewclip.ViewRequest;

import java.util.ArrayList;

/**
 * The render request of a point cloud layer: the common request plus the spatial index, the tile
 * selection request and the visible tiles.
 */
final class PointCloudRenderRequest extends RenderRequest {

    /** The spatial index of the point cloud (its levels). */
    TileSpatialIndex tileIndex;

    /** The tile selection request of the frame. */
    ViewRequest viewRequest;

    /** The tiles selected as visible (those without loaded data are skipped when drawing). */
    ArrayList<TileIndex> visibleTiles;

    PointCloudRenderRequest() {
        super();
        this.visibleTiles = new ArrayList<TileIndex>();
    }
}
