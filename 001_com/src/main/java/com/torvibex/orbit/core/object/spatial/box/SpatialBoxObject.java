package com.torvibex.orbit.core.object.spatial.box;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;

/**
 * Something with a bounding box, that can be kept in a spatial index of boxes.
 */
public interface SpatialBoxObject {
    /** @return the bounding box; empty bounds when there is none */
    SpatialBounds getBoundingBox();

    /**
     * @param spatialBounds the bounds to test
     * @return true when the bounding box overlaps the bounds in 2D
     */
    boolean hasBoundingBoxOverlap(SpatialBounds spatialBounds);
}
