package com.torvibex.tool.ui.border;

import java.awt.Color;

import javax.swing.border.MatteBorder;

/**
 * A solid border of its own width on each side, e.g. a single line under a label.
 */
public class LineBorder extends MatteBorder {

    /**
     * Creates the border.
     *
     * @param color  Line color.
     * @param top    Width of the top line.
     * @param left   Width of the left line.
     * @param bottom Width of the bottom line.
     * @param right  Width of the right line.
     */
    public LineBorder(Color color, int top, int left, int bottom, int right) {
        super(top, left, bottom, right, color);
    }
}
