package com.torvibex.orbit.core.render.layer;

import com.torvibex.orbit.core.render.ViewDefinition;

/**
 * Builds the layers to draw for a view.
 */
public interface LayerListFactory {

    /**
     * @param view The view (may be null).
     * @return The layers.
     */
    LayerList createLayerList(ViewDefinition view);
}
