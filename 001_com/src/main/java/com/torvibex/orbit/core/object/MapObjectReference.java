package com.torvibex.orbit.core.object;

import com.torvibex.orbit.core.rendergl.layer.ViewLayer;

/**
 * Refers to a map object shown by a view layer, by the layer and the object id.
 */
public final class MapObjectReference {
    private final ViewLayer parentLayer;
    private final String objectId;

    /**
     * @param parentLayer the layer showing the object
     * @param objectId the id of the object in the layer
     */
    public MapObjectReference(ViewLayer parentLayer, String objectId) {
        this.parentLayer = parentLayer;
        this.objectId = objectId;
    }

    /** @return the layer showing the object */
    public ViewLayer getParentLayer() {
        return parentLayer;
    }

    /** @return the id of the object in the layer */
    public String getObjectId() {
        return objectId;
    }

    @Override
    public String toString() {
        return "[MapObjectReference:object=" + objectId + "]";
    }
}
