/*
 * Registers a single elevation style under the "Elevation." prefix and hands each object to it, so
 * every object is drawn by that one style instance.
 */
package com.torvibex.orbit.core.render.renderer;

import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.style.ElevationStyle;

/**
 * Colors objects by their elevation ("Elevation.").
 */
public final class ElevationRenderer extends Renderer {

    private final ElevationStyle elevationStyle = new ElevationStyle();

    /** Creates an elevation renderer. */
    public ElevationRenderer() {
        addStyle("Elevation.", elevationStyle);
    }

    @Override
    protected void renderObject(RenderObject ro, ViewGraphics graphics) throws Exception {
        // The style gets this renderer along with the object, so it works with the renderer's own
        // settings.
        elevationStyle.render(ro, this, graphics);
    }
}
