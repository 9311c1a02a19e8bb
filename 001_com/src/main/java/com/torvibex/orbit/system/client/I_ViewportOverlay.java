package com.torvibex.orbit.system.client;

import com.torvibex.orbit.core.render.ViewDefinition;

import java.awt.Graphics2D;
import java.util.TreeMap;

/**
 * Something drawn over a viewport once its layers are rendered.
 */
public interface I_ViewportOverlay {

    /**
     * Draws the overlay.
     * @param graphics Graphics of the viewport
     * @param viewDefinition View that was rendered
     * @param providers Objects shared by the renderers of the view, by name
     */
    void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> providers);
}
