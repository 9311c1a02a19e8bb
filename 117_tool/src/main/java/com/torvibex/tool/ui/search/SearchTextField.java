package com.torvibex.tool.ui.search;

import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.plaf.RoundTextFieldUI;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Line2D;

import javax.swing.text.JTextComponent;

/**
 * The delegate of the geocode search field. The left zone shows the kind of search (a
 * magnifier, or a ruler for a linear reference) with a small arrow, as it opens the search
 * menu; the right zone shows the clear cross.
 */
public class SearchTextField extends RoundTextFieldUI {

    /** Width in pixels of the arrow after the icon. */
    private static final int ARROW_WIDTH = 5;

    /** The search option shown. */
    private final SearchOption option;

    /**
     * Creates the delegate.
     *
     * @param option The search option, read at each paint.
     */
    public SearchTextField(SearchOption option) {
        this.option = option;
    }

    @Override
    protected boolean hasSearchIcon(JTextComponent c) {
        return true;
    }

    @Override
    protected boolean hasClearIcon(JTextComponent c) {
        return true;
    }

    @Override
    protected int getSearchIconWidth() {
        return ICON_SIZE + 2 + ARROW_WIDTH;
    }

    @Override
    protected void paintSearchIcon(Graphics2D g2, int x, int y) {
        if (option != null && option.isLinearRef()) {
            // A ruler: a line with ticks.
            g2.setColor(OrbitColor.GRAY_2);
            g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            float base = y + ICON_SIZE * 0.75f;
            g2.draw(new Line2D.Float(x, base, x + ICON_SIZE - 1, base));
            for (int i = 0; i <= 3; i++) {
                float tx = x + i * (ICON_SIZE - 1) / 3f;
                float top = (i % 3 == 0) ? y + ICON_SIZE * 0.25f : y + ICON_SIZE * 0.45f;
                g2.draw(new Line2D.Float(tx, top, tx, base));
            }
        } else {
            super.paintSearchIcon(g2, x, y);
        }
        int ax = x + ICON_SIZE + 2;
        int ay = y + ICON_SIZE / 2 - 1;
        g2.fill(new Polygon(new int[] {ax, ax + ARROW_WIDTH, ax + ARROW_WIDTH / 2 + 1},
                new int[] {ay, ay, ay + 3}, 3));
    }
}
