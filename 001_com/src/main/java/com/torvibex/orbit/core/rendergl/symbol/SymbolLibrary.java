package com.torvibex.orbit.core.rendergl.symbol;

import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLTexture;
import com.torvibex.orbit.core.rendergl.graphics.Textures;
import com.torvibex.orbit.core.rendergl.vector.VectorRendering;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * The symbols of a library drawn as a texture (a grid of square cells) for the point renderer.
 */
public final class SymbolLibrary {

    /** The symbol library. */
    private final com.torvibex.orbit.core.render.symbol.SymbolLibrary library;
    /** The cell size in pixels. */
    private final int cellSize;
    /** The border inside each cell. */
    private final int border;
    /** The texture and what it was drawn for. */
    private GLTexture texture;
    private int textureInstance;
    private int outlineRgb;
    private int fillRgb;

    /**
     * Create a texture library.
     * @param library The symbol library
     * @param cellSize The cell size in pixels
     * @param border The border inside each cell
     */
    public SymbolLibrary(com.torvibex.orbit.core.render.symbol.SymbolLibrary library, int cellSize, int border) {
        this.library = library;
        this.cellSize = cellSize;
        this.border = border;
    }

    /** Get the symbol library. */
    public com.torvibex.orbit.core.render.symbol.SymbolLibrary getLibrary() {
        return library;
    }

    /** Get the cell size in pixels. */
    public int getCellSize() {
        return cellSize;
    }

    /** Get the border inside each cell. */
    public int getBorder() {
        return border;
    }

    /** Get the number of symbols. */
    public int getSymbolCount() {
        return library.getSymbolCount();
    }

    /**
     * Get the texture of the symbols in colors, drawn again when the graphics or colors change.
     */
    public GLTexture getTexture(GLGraphics g, Color outlineColor, Color fillColor) {
        if (texture != null && !texture.isClosed() && textureInstance == g.getInstanceId()
            && outlineRgb == outlineColor.getRGB() && fillRgb == fillColor.getRGB())
            return texture;
        if (texture != null && textureInstance == g.getInstanceId())
            g.deleteTexture(texture);
        BufferedImage image = VectorRendering.createSymbolImage(library, cellSize, border, outlineColor, fillColor);
        texture = Textures.loadTexture("symbol-library:" + library.getName(), g, image, false, true);
        textureInstance = g.getInstanceId();
        outlineRgb = outlineColor.getRGB();
        fillRgb = fillColor.getRGB();
        return texture;
    }
}
