package com.torvibex.orbit.core.render.display;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;

/**
 * The buffers of a stereo display: a view buffer per eye, and the view between both eyes.
 */
public final class DisplayBufferStereo extends DisplayBuffer {

    private final ViewDefinition centerViewDefinition;
    private final ViewBuffer leftViewBuffer, rightViewBuffer;

    /**
     * Creates a stereo display buffer.
     * @param centerViewDefinition The view between both eyes.
     * @param leftViewBuffer The buffer of the left eye.
     * @param rightViewBuffer The buffer of the right eye.
     */
    public DisplayBufferStereo(ViewDefinition centerViewDefinition, ViewBuffer leftViewBuffer, ViewBuffer rightViewBuffer) {
        this.centerViewDefinition = centerViewDefinition;
        this.leftViewBuffer = leftViewBuffer;
        this.rightViewBuffer = rightViewBuffer;
    }

    /** @return The view between both eyes. */
    public ViewDefinition getCenterViewDefinition() {
        return centerViewDefinition;
    }

    /** @return The projection of the view between both eyes. */
    public ViewProjection getCenterViewProjection() {
        return centerViewDefinition.getProjection();
    }

    /** @return The buffer of the left eye. */
    public ViewBuffer getLeftViewBuffer() {
        return leftViewBuffer;
    }

    /** @return The buffer of the right eye. */
    public ViewBuffer getRightViewBuffer() {
        return rightViewBuffer;
    }

    /** @return The view of the left eye. */
    public ViewDefinition getLeftViewDefinition() {
        return leftViewBuffer.getDefinition();
    }

    /** @return The view of the right eye. */
    public ViewDefinition getRightViewDefinition() {
        return rightViewBuffer.getDefinition();
    }

    @Override
    public ViewDefinition getDisplayViewDefinition() {
        return centerViewDefinition;
    }
}
