package com.torvibex.orbit.core.render.display;

import com.torvibex.orbit.core.render.buffer.ViewSurface;

/**
 * The object surfaces of a stereo display, one per eye.
 */
public final class DisplaySurfaceStereo {

    private final ViewSurface leftViewSurface, rightViewSurface;

    /**
     * @param leftViewSurface The surface of the left eye.
     * @param rightViewSurface The surface of the right eye.
     */
    public DisplaySurfaceStereo(ViewSurface leftViewSurface, ViewSurface rightViewSurface) {
        this.leftViewSurface = leftViewSurface;
        this.rightViewSurface = rightViewSurface;
    }

    /** @return The surface of the left eye. */
    public ViewSurface getLeftViewSurface() {
        return leftViewSurface;
    }

    /** @return The surface of the right eye. */
    public ViewSurface getRightViewSurface() {
        return rightViewSurface;
    }
}
