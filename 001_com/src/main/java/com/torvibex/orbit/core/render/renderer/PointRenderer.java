package com.torvibex.orbit.core.render.renderer;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.style.SymbolStyle;

import java.util.ArrayList;

/**
 * Draws points with a symbol ("Symbol.").
 */
public final class PointRenderer extends Renderer {

    private final SymbolStyle symbolStyle = new SymbolStyle();

    /** Creates a point renderer. */
    public PointRenderer() {
        addStyle("Symbol.", symbolStyle);
    }

    /**
     * Returns the symbol libraries that the point setups of a legend draw with.
     * @param legend The legend.
     * @return The library names, each once.
     */
    public static ArrayList<String> getActiveSymbolLibraryNames(Legend legend) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < legend.size(); i++) {
            LegendSetup setup = legend.get(i);
            if (!(setup.getRenderer() instanceof PointRenderer) || setup.getModifierSet() == null) {
                continue;
            }
            Modifier m = setup.getModifierSet().find("Symbol." + SymbolStyle._LIBRARY.getName(), null);
            String name = m == null ? SymbolStyle._LIBRARY.getDefaultString() : (String) m.getDefaultPValue(SymbolStyle._LIBRARY);
            if (name != null && !names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    @Override
    protected void renderObject(RenderObject ro, ViewGraphics graphics) throws Exception {
        symbolStyle.render(ro, this, graphics);
    }
}
