package com.torvibex.tool.ui.plaf;

import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * A gradient toolbar button of a fixed width, so that a row of icon buttons lines up evenly.
 * Buttons with text are never made narrower than their text.
 */
public class OFixedWidthButtonUI extends OGradientButtonUI {

    /** Width in pixels of every button. */
    private static final int FIXED_WIDTH = 28;

    @Override
    public Dimension getPreferredSize(JComponent c) {
        Dimension size = super.getPreferredSize(c);
        if (size == null) {
            return null;
        }
        String text = ((AbstractButton) c).getText();
        if (text == null || text.length() == 0) {
            size.width = FIXED_WIDTH;
        } else {
            size.width = Math.max(size.width, FIXED_WIDTH);
        }
        return size;
    }
}
