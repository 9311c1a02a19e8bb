package com.torvibex.orbitx.uif.printlayout.content;

import com.torvibex.orbitx.uif.printlayout.PrintBlock;
import com.torvibex.tool.Numbers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * A scale bar for the map of a viewport block of the same list: a bar of four alternating black
 * and white parts (style 0) or a line with ticks (other styles), with its length in metres or
 * kilometres.
 */
public final class ScaleBarPrintBlock extends PrintBlock {

    /** The height of the bar in millimetres */
    private static final double BAR_HEIGHT = 2.0;
    /** The number of parts of the bar */
    private static final int PARTS = 4;

    private final int style;
    private final Font font;
    private final String viewportBlockName;

    /**
     * @param style 0 for alternating parts, another value for a line with ticks
     * @param font the font of the labels (null for a 7 point sans serif font)
     * @param viewportBlockName the name of the viewport block whose scale is shown
     */
    public ScaleBarPrintBlock(int style, Font font, String viewportBlockName) {
        this.style = style;
        this.font = (font == null) ? new Font("SansSerif", Font.PLAIN, 7) : font;
        this.viewportBlockName = viewportBlockName;
    }

    @Override
    protected double getContentHeight(double width) {
        return BAR_HEIGHT + 1.5 * font.getSize2D() * MM_PER_POINT;
    }

    /** A round length: 1, 2 or 5 times a power of ten, at most a value. */
    private static double roundLength(double max) {
        double power = Math.pow(10, Math.floor(Math.log10(max)));
        for (double factor : new double[] { 5, 2, 1 }) {
            if (factor * power <= max) {
                return factor * power;
            }
        }
        return power;
    }

    @Override
    protected void renderContent(Graphics2D g, Rectangle2D area, boolean forPreview) {
        PrintBlock block = findBlock(viewportBlockName);
        if (!(block instanceof ViewportPrintBlock)) {
            return;
        }
        double scale = ((ViewportPrintBlock) block).getScale();
        if (scale <= 0) {
            return;
        }
        /* The ground length of 80 % of the width, rounded down; its length on paper. */
        double groundLength = roundLength(0.8 * area.getWidth() / 1000.0 / scale);
        double paperLength = groundLength * scale * 1000.0;
        double x = area.getX();
        double y = area.getY();

        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(0.15f));
        double part = paperLength / PARTS;
        if (style == 0) {
            for (int i = 0; i < PARTS; i++) {
                Rectangle2D rectangle = new Rectangle2D.Double(x + i * part, y, part, BAR_HEIGHT);
                g.setColor((i % 2 == 0) ? Color.black : Color.white);
                g.fill(rectangle);
                g.setColor(Color.black);
                g.draw(rectangle);
            }
        } else {
            g.setColor(Color.black);
            g.draw(new Line2D.Double(x, y + BAR_HEIGHT, x + paperLength, y + BAR_HEIGHT));
            for (int i = 0; i <= PARTS; i++) {
                g.draw(new Line2D.Double(x + i * part, y, x + i * part, y + BAR_HEIGHT));
            }
        }

        /* Labels: zero and the length. */
        g.setColor(Color.black);
        Font mm = toMillimetres(font);
        g.setFont(mm);
        float baseline = (float) (y + BAR_HEIGHT + mm.getSize2D());
        g.drawString("0", (float) x, baseline);
        String label = (groundLength >= 1000) ? Numbers.doubleToString(groundLength / 1000.0, 1) + " km"
                : Numbers.doubleToString(groundLength, groundLength < 1 ? 2 : 0) + " m";
        float labelWidth = (float) g.getFontMetrics().getStringBounds(label, g).getWidth();
        g.drawString(label, (float) (x + paperLength - labelWidth), baseline);
    }

}
