package com.torvibex.orbit.core.render.symbol.text;

import com.torvibex.orbit.core.render.symbol.vector.VectorSymbol;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.tool.itemio.ItemInput;
import com.torvibex.tool.itemio.ItemInputStream;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Reads text symbols (.ots): the first line of the resource holds the characters of the symbol,
 * drawn in the font named by the "font" property (SansSerif by default), fitted in the symbol.
 */
public final class TextSymbolReader {

    private TextSymbolReader() {
    }

    /**
     * @param resourceName A resource name.
     * @return True for a text symbol.
     */
    public static boolean acceptsResource(String resourceName) {
        return resourceName.toLowerCase().endsWith(".ots");
    }

    /**
     * Reads a text symbol.
     * @param name The symbol name.
     * @param resourceName The resource.
     * @param resourcePool The resources of the library.
     * @param properties The properties of the symbol.
     * @return The symbol, made of the outlines of the characters.
     * @throws Exception if it cannot be read.
     */
    public static VectorSymbol read(String name, String resourceName, ResourcePool resourcePool, Properties properties) throws Exception {
        String text;
        ItemInput input = resourcePool.readResource(resourceName);
        try {
            text = new BufferedReader(new InputStreamReader(new ItemInputStream(input), "UTF-8")).readLine();
        } finally {
            resourcePool.closeRead(input);
        }
        if (text == null || text.trim().length() == 0) {
            throw new IllegalArgumentException("TextSymbolReader : Text symbol " + resourceName + " has no characters");
        }
        Font font = new Font(properties.getProperty("font", "SansSerif"), Font.PLAIN, 100);
        GlyphVector glyphs = font.createGlyphVector(new FontRenderContext(null, true, true), text.trim());
        Shape outline = glyphs.getOutline();
        Rectangle2D b = outline.getBounds2D();
        double scale = 1.0 / Math.max(b.getWidth(), b.getHeight());
        // Center on (0,0), one unit wide, y up
        AffineTransform t = AffineTransform.getScaleInstance(scale, -scale);
        t.translate(-b.getCenterX(), -b.getCenterY());
        ArrayList<Shape> shapes = new ArrayList<Shape>();
        shapes.add(t.createTransformedShape(outline));
        return new VectorSymbol(name, properties, shapes, new ArrayList<Shape>(), 0.0f);
    }
}
