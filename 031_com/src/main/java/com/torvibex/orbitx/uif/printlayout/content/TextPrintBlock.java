package com.torvibex.orbitx.uif.printlayout.content;

import com.torvibex.orbitx.uif.printlayout.PrintBlock;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * A text of one or more lines (separated by line feeds), drawn from the top left.
 */
public final class TextPrintBlock extends PrintBlock {

    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

    private final Font font;
    private final Color color;
    private String text;

    /**
     * @param font the font (its size in points)
     * @param text the text
     * @param color the color of the text
     */
    public TextPrintBlock(Font font, String text, Color color) {
        this.font = font;
        this.text = (text == null) ? "" : text;
        this.color = color;
    }

    public void setText(String text) {
        this.text = (text == null) ? "" : text;
    }

    private String[] getLines() {
        return text.split("\n", -1);
    }

    /** The height of a line in millimetres. */
    private double getLineHeight() {
        Font mm = toMillimetres(font);
        return mm.getLineMetrics("Xg", CONTEXT).getHeight();
    }

    @Override
    protected double getContentHeight(double width) {
        return getLines().length * getLineHeight();
    }

    @Override
    protected void renderContent(Graphics2D g, Rectangle2D area, boolean forPreview) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(toMillimetres(font));
        g.setColor(color);
        FontMetrics metrics = g.getFontMetrics();
        float ascent = metrics.getLineMetrics("Xg", g).getAscent();
        double lineHeight = getLineHeight();
        double y = area.getY() + ascent;
        for (String line : getLines()) {
            g.drawString(line, (float) area.getX(), (float) y);
            y += lineHeight;
        }
    }

}
