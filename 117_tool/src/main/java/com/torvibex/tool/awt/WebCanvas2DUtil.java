package com.torvibex.tool.awt;

import java.awt.Color;
import java.util.Locale;

/**
 * Conversions between AWT values and the values of a canvas 2D drawing context.
 */
public final class WebCanvas2DUtil {

    private WebCanvas2DUtil() {
    }

    /**
     * @param color a color.
     * @return the color as a CSS color, "rgba(r,g,b,a)".
     */
    public static String getColorRGB(Color color) {
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)", color.getRed(), color.getGreen(), color.getBlue(),
                color.getAlpha() / 255.0);
    }

    /**
     * @param css a CSS color: "rgb(r,g,b)", "rgba(r,g,b,a)", "#rrggbb" or "#rgb".
     * @return the color, or null when the text is not such a color.
     */
    static Color parseColor(String css) {
        if (css == null) return null;
        String s = css.trim().toLowerCase(Locale.ROOT);
        try {
            if (s.startsWith("#")) {
                String h = s.substring(1);
                if (h.length() == 3) h = "" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2);
                return new Color(Integer.parseInt(h, 16));
            }
            if (s.startsWith("rgb")) {
                String[] v = s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')).split(",");
                int r = Integer.parseInt(v[0].trim());
                int g = Integer.parseInt(v[1].trim());
                int b = Integer.parseInt(v[2].trim());
                int a = (v.length > 3) ? (int)Math.round(Double.parseDouble(v[3].trim()) * 255) : 255;
                return new Color(r, g, b, Math.max(0, Math.min(255, a)));
            }
        }
        catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}
