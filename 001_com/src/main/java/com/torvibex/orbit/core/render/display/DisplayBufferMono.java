package com.torvibex.orbit.core.render.display;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;

/**
 * The buffer of a mono display: a single view buffer.
 */
public final class DisplayBufferMono extends DisplayBuffer {

    private final ViewBuffer viewBuffer;

    /**
     * Creates a display buffer over a view buffer.
     * @param viewBuffer The view buffer.
     */
    public DisplayBufferMono(ViewBuffer viewBuffer) {
        this.viewBuffer = viewBuffer;
    }

    /**
     * Creates a display buffer with new buffers for a view.
     * @param viewDefinition The view.
     */
    public DisplayBufferMono(ViewDefinition viewDefinition) {
        this(new ViewBuffer(viewDefinition));
    }

    /** @return The view buffer. */
    public ViewBuffer getViewBuffer() {
        return viewBuffer;
    }

    /** @return The view. */
    public ViewDefinition getViewDefinition() {
        return viewBuffer.getDefinition();
    }

    /** @return The projection of the view. */
    public ViewProjection getViewProjection() {
        return viewBuffer.getProjection();
    }

    @Override
    public ViewDefinition getDisplayViewDefinition() {
        return getViewDefinition();
    }
}
