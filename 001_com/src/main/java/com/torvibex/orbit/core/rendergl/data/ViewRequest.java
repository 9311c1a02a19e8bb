package com.torvibex.orbit.core.rendergl.data;

import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.render.ViewProjection;

/**
 * What a data spatial index fetches blocks for: the view, the data to view transform, the view
 * depth and the frame time.
 */
public final class ViewRequest {

    /** The transform from data to view coordinates, or null when they are the same. */
    public final Transform3D dataTransform;
    /** The view projection. */
    public final ViewProjection projection;
    /** The view depth, 0 or less for none. */
    public final double viewDepth;
    /** The frame time. */
    public final double frameTime;

    /**
     * Create a request.
     * @param dataTransform The transform from data to view coordinates, or null
     * @param projection The view projection
     * @param viewDepth The view depth, 0 or less for none
     * @param frameTime The frame time
     */
    public ViewRequest(Transform3D dataTransform, ViewProjection projection, double viewDepth, double frameTime) {
        this.dataTransform = dataTransform;
        this.projection = projection;
        this.viewDepth = viewDepth;
        this.frameTime = frameTime;
    }
}
