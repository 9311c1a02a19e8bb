package com.torvibex.orbit.core.render.symbol;

import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.util.HashMap;

/**
 * Draws symbols at a place, size and orientation.
 */
public final class SymbolRenderer {

    private SymbolRenderer() {
    }

    /**
     * Draws a symbol of a known library.
     * @param libraryName The library name.
     * @param symbolName The symbol name.
     * @param graphics The graphics.
     * @param x The x of the symbol center, in the current transform.
     * @param y The y of the symbol center.
     * @param size The size of the symbol.
     * @param orientation The orientation in radians (counterclockwise).
     * @param outlineColor The outline color.
     * @param fillColor The fill color.
     * @return False if the symbol was not found.
     * @throws Exception on error.
     */
    public static boolean renderSymbol(String libraryName, String symbolName, ViewGraphics graphics, double x, double y, double size,
        double orientation, Color outlineColor, Color fillColor) throws Exception {
        SymbolLibraryWrapper wrapper = SymbolLibraryManager.findLibrary(libraryName);
        Symbol symbol = wrapper == null ? null : wrapper.getLibrary().findSymbol(symbolName);
        if (symbol == null) {
            Message.printWarning("SymbolRenderer", "Symbol '" + symbolName + "' of library '" + libraryName + "' not found");
            return false;
        }
        renderSymbolDirect(symbol, graphics, x, y, size, orientation, outlineColor, fillColor);
        return true;
    }

    /**
     * Draws a symbol.
     * @param symbol The symbol.
     * @param graphics The graphics.
     * @param x The x of the symbol center, in the current transform (y down).
     * @param y The y of the symbol center.
     * @param size The size of the symbol.
     * @param orientation The orientation in radians (counterclockwise).
     * @param outlineColor The outline color.
     * @param fillColor The fill color.
     * @throws Exception on error.
     */
    public static void renderSymbolDirect(Symbol symbol, ViewGraphics graphics, double x, double y, double size, double orientation,
        Color outlineColor, Color fillColor) throws Exception {
        AffineTransform previous = graphics.getTransform();
        try {
            AffineTransform t = new AffineTransform(previous);
            t.translate(x, y);
            t.rotate(-orientation);
            t.scale(size, -size);
            graphics.setTransform(t);
            symbol.render(graphics, outlineColor, fillColor, new HashMap<String, Object>());
        } finally {
            graphics.setTransform(previous);
        }
    }
}
