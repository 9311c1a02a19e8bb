package com.torvibex.orbit.core.render.layer;

/**
 * Where a layer is used; told when the parameters of the layer change.
 */
public interface LayerUseContext {

    /**
     * Called when a layer changed and must be drawn again.
     * @param layer The layer.
     */
    void changedLayer(Layer layer);
}
