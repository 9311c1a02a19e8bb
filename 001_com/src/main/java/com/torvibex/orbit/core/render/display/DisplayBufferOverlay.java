package com.torvibex.orbit.core.render.display;

import java.util.Map;

/**
 * Something drawn over a display after its layers, directly into the display buffer.
 */
public interface DisplayBufferOverlay {

    /**
     * Draws the overlay.
     * @param displayBuffer The display buffer.
     * @param parameters Hints of the display (may be empty).
     */
    void renderOverlay(DisplayBuffer displayBuffer, Map<String, Object> parameters);
}
