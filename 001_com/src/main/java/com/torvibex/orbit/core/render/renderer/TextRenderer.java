/*
 * Draws labels with a single text style registered under the "Text." prefix, next to the basic
 * style.
 */
package com.torvibex.orbit.core.render.renderer;

import com.torvibex.orbit.core.render.RenderBounds;
import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.style.TextStyle;

/**
 * Draws labels ("Text.").
 */
public final class TextRenderer extends Renderer {

    private final TextStyle textStyle = new TextStyle();

    /** Creates a text renderer. */
    public TextRenderer() {
        addStyle("Text.", textStyle);
    }

    @Override
    public void addRenderBounds(RenderObject ro, RenderBounds bounds) throws Exception {
        // The text style alone supplies the bounds, instead of the base class's geometry widened
        // by the style extents.
        textStyle.addRenderBounds(ro, this, null, bounds);
    }

    @Override
    protected void renderObject(RenderObject ro, ViewGraphics graphics) throws Exception {
        // Renderer.render calls this only after the basic style found the object visible.
        textStyle.render(ro, this, null, graphics);
    }
}
