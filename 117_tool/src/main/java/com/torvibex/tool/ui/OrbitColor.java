package com.torvibex.tool.ui;

import java.awt.Color;

/**
 * The gray scale and shades shared by the UI components. The fields are replaced by
 * OrbitComponents.init() for the style in use, so they are read at each use.
 */
public final class OrbitColor {

    /** Black of the style. */
    public static Color BLACK = new Color(0, 0, 0);

    /** White of the style. */
    public static Color WHITE = new Color(255, 255, 255);

    /** Gray scale, from GRAY_1 to GRAY_7. */
    public static Color GRAY_1 = new Color(78, 78, 78);
    public static Color GRAY_2 = new Color(132, 132, 132);
    public static Color GRAY_3 = new Color(142, 142, 142);
    public static Color GRAY_4 = new Color(192, 192, 192);
    public static Color GRAY_5 = new Color(223, 223, 223);
    public static Color GRAY_6 = new Color(230, 230, 230);
    public static Color GRAY_7 = new Color(252, 252, 252);

    /**
     * Translucent shades that darken whatever lies below them, from the lightest GRAY_SHADE1 to
     * the darkest GRAY_SHADE4 (twice GRAY_SHADE2). Set by setupShades.
     */
    public static Color GRAY_SHADE1;
    public static Color GRAY_SHADE2;
    public static Color GRAY_SHADE4;

    /** Text color of fields that cannot be edited. */
    public static Color TEXTFIELD_NOT_EDITABLE = new Color(120, 120, 120);

    /** Alpha of the darkest shade until setupShades is called. */
    private static final int DEFAULT_SHADE_ALPHA = 40;

    static {
        setupShades(DEFAULT_SHADE_ALPHA);
    }

    private OrbitColor() {
    }

    /**
     * Rebuilds the shades as black with a quarter, a half and all of the given alpha.
     *
     * @param alpha Alpha of the darkest shade, 0 to 255.
     */
    public static void setupShades(int alpha) {
        alpha = Math.max(0, Math.min(255, alpha));
        GRAY_SHADE1 = new Color(0, 0, 0, alpha / 4);
        GRAY_SHADE2 = new Color(0, 0, 0, alpha / 2);
        GRAY_SHADE4 = new Color(0, 0, 0, alpha);
    }
}
