package com.torvibex.detection.insight.model;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.message.Message;

/**
 * A segmented tile (point cloud) of an insight scene, with its bounds in a CRS.
 */
public final class Insight3DSegmentation {

    private final String id;
    private final String path;
    private final SpatialBounds bounds;
    private final CRS crs;

    /**
     * @param id     tile id
     * @param path   path of the segmented tile
     * @param bounds bounds of the tile
     * @param crs    CRS of the bounds, or null
     */
    public Insight3DSegmentation(String id, String path, SpatialBounds bounds, CRS crs) {
        this.id = id;
        this.path = path;
        this.bounds = bounds;
        this.crs = crs;
    }

    /**
     * Print the segmentation to the log.
     */
    public void print() {
        Message.print("Insight3DSegmentation", "Tile '" + id + "' : '" + path + "' bounds " + bounds
                + (crs != null ? " (CRS " + crs.getStringCode() + ")" : ""));
    }
}
