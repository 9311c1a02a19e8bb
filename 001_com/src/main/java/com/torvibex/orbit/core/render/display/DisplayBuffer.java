package com.torvibex.orbit.core.render.display;

import com.torvibex.orbit.core.render.ViewDefinition;

/**
 * The raster buffers a display renders into: one view buffer for a mono display, a left and a
 * right one for a stereo display.
 */
public abstract class DisplayBuffer {

    /**
     * Returns the view the display shows; for a stereo display, the view between both eyes.
     * @return The view definition.
     */
    public abstract ViewDefinition getDisplayViewDefinition();
}
