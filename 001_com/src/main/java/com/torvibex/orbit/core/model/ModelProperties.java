package com.torvibex.orbit.core.model;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;

/**
 * Summary properties of a model: its number of objects and their bounds.
 */
public final class ModelProperties {
    private final long objectCount;
    private final SpatialBounds bounds;

    /**
     * @param objectCount the number of objects
     * @param bounds the bounds of the objects
     */
    public ModelProperties(long objectCount, SpatialBounds bounds) {
        this.objectCount = objectCount;
        this.bounds = bounds;
    }

    /** @return the number of objects */
    public long getObjectCount() {
        return objectCount;
    }

    /** @return the bounds of the objects */
    public SpatialBounds getBounds() {
        return bounds;
    }
}
