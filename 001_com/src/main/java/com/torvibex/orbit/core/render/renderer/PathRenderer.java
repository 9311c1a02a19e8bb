package com.torvibex.orbit.core.render.renderer;

import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.style.FillStyle;
import com.torvibex.orbit.core.render.style.LineStyle;
import com.torvibex.orbit.core.render.style.SymbolStyle;

/**
 * Draws lines and areas: the fill of areas ("Fill."), the outline ("Outline.") and a symbol at
 * their centroid ("Symbol."), drawn only when "Symbol.Visibility" is set.
 */
public class PathRenderer extends Renderer {

    private final LineStyle outlineStyle = new LineStyle();
    private final FillStyle fillStyle = new FillStyle();
    private final SymbolStyle symbolStyle = new SymbolStyle(false);

    /** Creates a path renderer. */
    public PathRenderer() {
        addStyle("Outline.", outlineStyle);
        addStyle("Fill.", fillStyle);
        addStyle("Symbol.", symbolStyle);
    }

    @Override
    protected void renderObject(RenderObject ro, ViewGraphics graphics) throws Exception {
        boolean area = ro.getObject().getSpatialObject() instanceof SpatialArea;
        if (area) {
            fillStyle.render(ro, this, graphics);
        }
        outlineStyle.render(ro, this, graphics, area);
        symbolStyle.render(ro, this, graphics);
    }
}
