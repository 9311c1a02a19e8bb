package com.torvibex.tool.ui;

import java.awt.Font;

import javax.swing.UIManager;

/**
 * Fonts shared by the UI components.
 */
public final class OrbitFont {

    /** Size in points of sub headers. */
    private static final float SUB_HEADER_SIZE = 12f;

    private OrbitFont() {
    }

    /**
     * @return The bold font of sub headers, derived from the look-and-feel label font.
     */
    public static Font getSubHeaderFont() {
        Font font = UIManager.getFont("Label.font");
        if (font == null) {
            font = new Font(Font.DIALOG, Font.PLAIN, 12);
        }
        return font.deriveFont(Font.BOLD, SUB_HEADER_SIZE);
    }
}
