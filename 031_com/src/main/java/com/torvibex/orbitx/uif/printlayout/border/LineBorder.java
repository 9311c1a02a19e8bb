package com.torvibex.orbitx.uif.printlayout.border;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A line drawn along the edges of a print block, inside the block.
 */
public final class LineBorder {

    private final Color color;
    private final double width;

    /**
     * @param color the color of the line
     * @param width the width of the line in millimetres
     */
    public LineBorder(Color color, double width) {
        this.color = color;
        this.width = width;
    }

    /** Draw the line inside an area given in millimetres. */
    public void paint(Graphics2D g, Rectangle2D area) {
        Color oldColor = g.getColor();
        java.awt.Stroke oldStroke = g.getStroke();
        g.setColor(color);
        g.setStroke(new BasicStroke((float) width));
        double half = width / 2;
        g.draw(new Rectangle2D.Double(area.getX() + half, area.getY() + half,
                Math.max(0, area.getWidth() - width), Math.max(0, area.getHeight() - width)));
        g.setColor(oldColor);
        g.setStroke(oldStroke);
    }

}
