package com.torvibex.orbit.system.client;

/**
 * Listener told before and after a viewport renders.
 */
public interface ViewportListener {

    /**
     * Called before the viewport renders.
     * @param viewport The viewport
     */
    void viewportPreRender(I_Viewport viewport);

    /**
     * Called after the viewport has rendered.
     * @param viewport The viewport
     */
    void viewportPostRender(I_Viewport viewport);
}
