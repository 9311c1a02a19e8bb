package com.torvibex.orbit.core.rendergl;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;

/**
 * The definition of one frame: its manager, view, the projection data is fetched for, and time.
 */
public final class FrameDefinition {

    /** The render manager drawing the frame. */
    public final ViewRenderManager renderManager;
    /** The view of the frame. */
    public final ViewDefinition view;
    /** The projection for which layers fetch data. */
    public final ViewProjection fetchProjection;
    /** The frame time in seconds. */
    public final double frameTime;

    /**
     * Create a frame definition.
     */
    public FrameDefinition(ViewRenderManager renderManager, ViewDefinition view, ViewProjection fetchProjection, double frameTime) {
        this.renderManager = renderManager;
        this.view = view;
        this.fetchProjection = fetchProjection;
        this.frameTime = frameTime;
    }
}
