package com.torvibex.orbit.core.render.graphics;

import com.torvibex.orbit.core.render.ViewDefinition;

import java.awt.Graphics2D;
import java.util.Map;
import java.util.TreeMap;

/**
 * Something drawn over a rendered view, in view pixels.
 */
public interface ViewOverlay {

    /**
     * Draws the overlay on the component of a viewport.
     * @param g2D The graphics of the component.
     * @param viewDefinition The view.
     * @param overlayParams Hints of the viewport (such as "HotspotList" or "ViewBuffer").
     */
    void renderViewportOverlay(Graphics2D g2D, ViewDefinition viewDefinition, TreeMap<String, Object> overlayParams);

    /**
     * Draws the overlay.
     * @param g The graphics.
     * @param viewDefinition The view.
     * @param overlayParams Hints of the viewport (such as "HotspotList" or "ViewBuffer").
     */
    void renderOverlay(ViewGraphics g, ViewDefinition viewDefinition, Map<String, Object> overlayParams);
}
