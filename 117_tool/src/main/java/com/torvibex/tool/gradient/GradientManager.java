package com.torvibex.tool.gradient;

import java.awt.Color;

/**
 * The gradients offered for coloring ranges: the basic, orbit, soft, altitude and grey color
 * maps.
 */
public final class GradientManager {

    private static final GradientManager ALL = new GradientManager(new Gradient[] {
        Gradient.even("Basic", colors("#0000C8", "#00C8C8", "#00C800", "#C8C800", "#C80000", "#C800C8")),
        Gradient.even("Orbit", colors("#AE53AB", "#1D419A", "#1F7FBF", "#2DAD55", "#F7DF20", "#F79220", "#D3522A")),
        Gradient.even("Soft", colors("#CB5254", "#CCA552", "#7ECC52", "#52CC99", "#5270CC", "#A352CC", "#CC5254")),
        Gradient.even("Altitude", colors("#2D3BA0", "#2DA04B", "#A0522D")),
        Gradient.even("Grey", colors("#EFEFEF", "#1E1E1E")),
    });

    private final Gradient[] gradients;

    private GradientManager(Gradient[] gradients) {
        this.gradients = gradients;
    }

    /**
     * @return the manager of all gradients.
     */
    public static GradientManager getAllGradients() {
        return ALL;
    }

    /**
     * @return copies of the gradients, which callers may change.
     */
    public Gradient[] getGradients() {
        Gradient[] copies = new Gradient[gradients.length];
        for (int i = 0; i < gradients.length; i++) copies[i] = new Gradient(gradients[i]);
        return copies;
    }

    static Color[] colors(String... hex) {
        Color[] colors = new Color[hex.length];
        for (int i = 0; i < hex.length; i++) colors[i] = Color.decode(hex[i]);
        return colors;
    }
}
