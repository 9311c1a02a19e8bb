package com.torvibex.orbit.core.render.display;

import com.torvibex.orbit.core.render.buffer.ViewSurface;

/**
 * The object surface of a mono display.
 */
public final class DisplaySurfaceMono {

    private final ViewSurface viewSurface;

    /**
     * @param viewSurface The surface of the view.
     */
    public DisplaySurfaceMono(ViewSurface viewSurface) {
        this.viewSurface = viewSurface;
    }

    /** @return The surface of the view. */
    public ViewSurface getViewSurface() {
        return viewSurface;
    }
}
