package com.torvibex.orbit.core.render.symbol.vector;

import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.symbol.Symbol;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * A symbol made of shapes in symbol units: shapes filled in the fill color and shapes outlined in
 * the outline color.
 */
public final class VectorSymbol extends Symbol {

    private final ArrayList<Shape> fillShapes;
    private final ArrayList<Shape> outlineShapes;
    private final float lineWidth;

    /**
     * @param name The name.
     * @param properties The properties (may be null).
     * @param fillShapes The shapes filled.
     * @param outlineShapes The shapes outlined.
     * @param lineWidth The width of outlines in symbol units.
     */
    public VectorSymbol(String name, Properties properties, ArrayList<Shape> fillShapes, ArrayList<Shape> outlineShapes, float lineWidth) {
        super(name, "VECTOR", properties);
        this.fillShapes = new ArrayList<Shape>(fillShapes);
        this.outlineShapes = new ArrayList<Shape>(outlineShapes);
        this.lineWidth = lineWidth;
    }

    @Override
    public void render(ViewGraphics graphics, Color outlineColor, Color fillColor, HashMap<String, Object> hints) {
        Color color = graphics.getColor();
        Stroke stroke = graphics.getStroke();
        try {
            graphics.setColor(fillColor);
            for (Shape s : fillShapes) {
                graphics.fillShape(s);
            }
            graphics.setColor(outlineColor);
            graphics.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (Shape s : outlineShapes) {
                graphics.drawShape(s);
            }
        } finally {
            graphics.setColor(color);
            graphics.setStroke(stroke);
        }
    }
}
