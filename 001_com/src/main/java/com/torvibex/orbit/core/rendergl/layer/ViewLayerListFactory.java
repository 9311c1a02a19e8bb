package com.torvibex.orbit.core.rendergl.layer;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.viewer.IMapViewer;

/**
 * Fills the layer list of a viewer for a view.
 */
public interface ViewLayerListFactory {

    /**
     * Add the layers to show in a viewer for a view.
     */
    void addToLayerList(ViewLayerList layerList, IMapViewer mapViewer, ViewDefinition viewDefinition);
}
