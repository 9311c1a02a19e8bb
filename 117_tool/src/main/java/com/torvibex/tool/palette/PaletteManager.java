/*
 * Holds one fixed list of five palettes, built once when the class loads by decoding each hex text
 * with Color.decode. getAllPalettes always returns that same shared instance. getPalettes hands
 * out a copy of the array so callers cannot reorder or replace its entries.
 */
package com.torvibex.tool.palette;

import java.awt.Color;

/**
 * The palettes offered for coloring classes: the basic, orbit, soft, deep and bright color maps.
 */
public final class PaletteManager {

    private static final PaletteManager ALL = new PaletteManager(new Palette[] {
        new Palette("Basic", colors("#0000C8", "#00C8C8", "#00C800", "#C8C800", "#C80000", "#C800C8")),
        new Palette("Orbit", colors("#AE53AB", "#1D419A", "#1F7FBF", "#2DAD55", "#F7DF20", "#F79220", "#D3522A")),
        new Palette("Soft", colors("#CB5254", "#CCA552", "#7ECC52", "#52CC99", "#5270CC", "#A352CC")),
        new Palette("Deep", colors("#741783", "#B41574", "#8F0524", "#AC5226", "#EB8A26", "#BAC127", "#8CC127",
                "#27975A", "#1294B7", "#1057B7", "#2D3E8C", "#5630B4", "#805FCA", "#766E87", "#C3BFBC", "#B194B6")),
        new Palette("Bright", colors("#C826EC", "#F4209F", "#E93A3D", "#FF732D", "#FFBE35", "#FDFF37", "#AFFF33",
                "#60E53B", "#17E8F0", "#25B3FF", "#2978FF", "#0049F0", "#6F47FF", "#D1CAE8", "#E1DEE4", "#F2D7FF")),
    });

    private final Palette[] palettes;

    private PaletteManager(Palette[] palettes) {
        this.palettes = palettes;
    }

    /**
     * @return the manager of all palettes.
     */
    public static PaletteManager getAllPalettes() {
        return ALL;
    }

    /**
     * @return the palettes.
     */
    public Palette[] getPalettes() {
        // Only the array is copied; the Palette objects themselves are shared by all callers.
        return palettes.clone();
    }

    private static Color[] colors(String... hex) {
        Color[] colors = new Color[hex.length];
        // Color.decode throws NumberFormatException on a malformed text, which would make the
        // initialization of this class fail.
        for (int i = 0; i < hex.length; i++) colors[i] = Color.decode(hex[i]);
        return colors;
    }
}
