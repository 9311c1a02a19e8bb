package com.torvibex.tool.ui.plaf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A split pane with a flat divider: it has no border and shows a short line across its middle.
 */
public class OrbitSplitPaneUI extends BasicSplitPaneUI {

    /** Length in pixels of the line on the divider. */
    private static final int DECORATION_LENGTH = 30;

    /** Color of the line on the divider. */
    private final Color dividerDecorationLineColor;

    /**
     * Creates the delegate.
     *
     * @param dividerDecorationLineColor Color of the line on the divider.
     */
    public OrbitSplitPaneUI(Color dividerDecorationLineColor) {
        this.dividerDecorationLineColor = dividerDecorationLineColor;
    }

    @Override
    public BasicSplitPaneDivider createDefaultDivider() {
        BasicSplitPaneDivider divider = new BasicSplitPaneDivider(this) {
            @Override
            public void paint(Graphics g) {
                Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
                g.setColor(dividerDecorationLineColor);
                if (splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
                    // A vertical line in the middle of a vertical divider.
                    int len = Math.min(DECORATION_LENGTH, r.height);
                    g.drawLine(r.width / 2, (r.height - len) / 2, r.width / 2, (r.height + len) / 2);
                } else {
                    int len = Math.min(DECORATION_LENGTH, r.width);
                    g.drawLine((r.width - len) / 2, r.height / 2, (r.width + len) / 2, r.height / 2);
                }
                super.paint(g);
            }
        };
        // A border that is not a UIResource is kept when the defaults are installed.
        divider.setBorder(BorderFactory.createEmptyBorder());
        return divider;
    }
}
