package com.torvibex.orbitx.uif.legendeditor.classification.range;

import java.awt.Color;
import java.util.Random;

/**
 * Color helpers of the range classification.
 */
final class Interpolation {

    private static final Random RANDOM = new Random();

    private Interpolation() {
    }

    /**
     * A random color that stays readable on a map: any hue, but neither grey, nor too dark,
     * nor too pale (saturation 0.5 to 1, brightness 0.6 to 1).
     */
    static Color randomRestrictedColor() {
        float hue = RANDOM.nextFloat();
        float saturation = 0.5f + 0.5f * RANDOM.nextFloat();
        float brightness = 0.6f + 0.4f * RANDOM.nextFloat();
        return Color.getHSBColor(hue, saturation, brightness);
    }

}
