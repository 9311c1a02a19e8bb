package com.torvibex.orbit.system.viewer;

import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;

/**
 * A map viewer as seen by the layers and drivers it displays.
 */
public interface IMapViewer {

    /**
     * @return Identifier of the viewer
     */
    String getViewerId();

    /**
     * @return Projection of the view currently displayed
     */
    ViewProjection getDisplayViewProjection();

    /**
     * @return Render manager of the viewer's GL view
     */
    ViewRenderManager getViewRenderManager();

    /**
     * Repaints the viewer.
     * @param resetFetch True to fetch the displayed data again
     */
    void repaint(boolean resetFetch);
}
