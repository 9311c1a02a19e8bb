package com.torvibex.tool;

import java.awt.Color;

/**
 * Color utilities: creation, blending and the text form of colors.
 * The text form written by {@link #toString(Color)} is "alpha.red.green.blue" with decimal
 * components from 0 to 255, for example "255.34.71.148".
 */
public final class Colors {

    /**
     * Constructor.
     */
    private Colors() {
    }

    /**
     * Creates an opaque color; components are clamped to 0..255.
     * @param r Red.
     * @param g Green.
     * @param b Blue.
     * @return The color.
     */
    public static Color fromRGB(int r, int g, int b) {
        return new Color(clamp(r), clamp(g), clamp(b));
    }

    /**
     * Creates a color with alpha; components are clamped to 0..255.
     * @param r Red.
     * @param g Green.
     * @param b Blue.
     * @param a Alpha, 255 is opaque.
     * @return The color.
     */
    public static Color fromRGBA(int r, int g, int b, int a) {
        return new Color(clamp(r), clamp(g), clamp(b), clamp(a));
    }

    /**
     * Returns the color with another alpha value.
     * @param color Source color.
     * @param alpha New alpha, clamped to 0..255.
     * @return The color with the new alpha.
     */
    public static Color adjustAlpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), clamp(alpha));
    }

    /**
     * Interpolates linearly between two ARGB values, all four channels.
     * @param argb0 Value at t = 0.
     * @param argb1 Value at t = 1.
     * @param t Position between 0 and 1.
     * @return The interpolated ARGB value.
     */
    public static int interpolate(int argb0, int argb1, double t) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int c0 = (argb0 >>> shift) & 0xFF;
            int c1 = (argb1 >>> shift) & 0xFF;
            int c = (int) Math.round(c0 + (c1 - c0) * t);
            result |= clamp(c) << shift;
        }
        return result;
    }

    /**
     * Blends a new ARGB value over an existing one.
     * @param existing The existing value.
     * @param added The new value.
     * @param keep Share of the existing value that is kept: 0 gives the new value, 1 the
     * existing value.
     * @return The blended ARGB value.
     */
    public static int combine(int existing, int added, double keep) {
        return interpolate(added, existing, keep);
    }

    /**
     * Interpolates in a list of evenly spaced color stops.
     * @param colors Color stops (ARGB), the first at t = 0 and the last at t = 1.
     * @param t Position between 0 and 1; values outside are clamped.
     * @return The interpolated ARGB value.
     */
    public static int interpolateIList(int[] colors, double t) {
        int n = colors.length;
        if (n == 1 || t <= 0.0) {
            return colors[0];
        }
        if (t >= 1.0) {
            return colors[n - 1];
        }
        double position = t * (n - 1);
        int index = (int) Math.floor(position);
        return interpolate(colors[index], colors[index + 1], position - index);
    }

    /**
     * Returns the text form "alpha.red.green.blue" of a color.
     * @param color The color, or null.
     * @return Text form, or null for a null color.
     */
    public static String toString(Color color) {
        if (color == null) {
            return null;
        }
        return intToString(color.getRGB());
    }

    /**
     * Returns the text form "alpha.red.green.blue" of an ARGB value.
     * @param argb ARGB value.
     * @return Text form.
     */
    public static String intToString(int argb) {
        return ((argb >>> 24) & 0xFF) + "." + ((argb >> 16) & 0xFF) + "." + ((argb >> 8) & 0xFF) + "."
                + (argb & 0xFF);
    }

    /**
     * Parses the text form of a color. Accepted are "alpha.red.green.blue", "red.green.blue"
     * (opaque), "#RRGGBB", "#AARRGGBB", "0xRRGGBB" and "0xAARRGGBB".
     * @param text Text to parse.
     * @param defaultColor Returned when the text is null, empty or cannot be parsed.
     * @return The parsed color, or the default.
     */
    public static Color parseColor(String text, Color defaultColor) {
        if (text == null) {
            return defaultColor;
        }
        String s = text.trim();
        if (s.length() == 0) {
            return defaultColor;
        }
        try {
            // Hexadecimal forms.
            String hex = null;
            if (s.startsWith("#")) {
                hex = s.substring(1);
            } else if (s.startsWith("0x") || s.startsWith("0X")) {
                hex = s.substring(2);
            }
            if (hex != null) {
                if (!hex.matches("[0-9A-Fa-f]+")) {
                    return defaultColor;
                }
                long value = Long.parseLong(hex, 16);
                if (hex.length() == 6) {
                    return new Color((int) value | 0xFF000000, true);
                }
                if (hex.length() == 8) {
                    return new Color((int) value, true);
                }
                return defaultColor;
            }
            // Decimal component forms.
            String[] parts = s.split("\\.");
            int[] c = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                c[i] = Integer.parseInt(parts[i].trim());
                if (c[i] < 0 || c[i] > 255) {
                    return defaultColor;
                }
            }
            if (c.length == 4) {
                return new Color(c[1], c[2], c[3], c[0]);
            }
            if (c.length == 3) {
                return new Color(c[0], c[1], c[2]);
            }
        } catch (NumberFormatException e) {
            // Falls through to the default.
        }
        return defaultColor;
    }

    /**
     * Clamps a component value to 0..255.
     */
    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
