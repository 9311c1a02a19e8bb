package com.torvibex.orbit.core.render.renderer;

import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.style.SymbolStyle;

/**
 * Draws an icon (a symbol, "Symbol.") at the points of an object or at its centroid.
 */
public final class IconRenderer extends Renderer {

    private final SymbolStyle symbolStyle = new SymbolStyle();

    /** Creates an icon renderer. */
    public IconRenderer() {
        addStyle("Symbol.", symbolStyle);
    }

    @Override
    protected void renderObject(RenderObject ro, ViewGraphics graphics) throws Exception {
        symbolStyle.render(ro, this, graphics);
    }
}
