package com.torvibex.app.ext.blurring.manager;

import com.torvibex.app.ext.panorama.util.blurring.EraseManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;

import java.awt.Color;
import java.util.Properties;

/**
 * Keeps the blurring settings (blur factor, erase colors above and below the horizon) in the
 * "blurring" package of the desktop preferences. The given properties hold defaults that apply
 * while a preference is not set.
 */
public final class PropertiesManager {

    /** Preference package of the blurring settings */
    public static final String PACKAGE = "blurring";

    /** Key of the blur factor */
    public static final String BLUR_FACTOR = "BlurFactor";

    /** Key of the erase color above the horizon */
    public static final String ERASE_COLOR_ABOVE = "EraseColorAboveHorizon";

    /** Key of the erase color below the horizon */
    public static final String ERASE_COLOR_BELOW = "EraseColorBelowHorizon";

    /** Blur factor without setting */
    public static final int DEFAULT_BLUR_FACTOR = 16;

    private final PreferencePackage preferences;
    private final Properties defaults;

    /**
     * Constructor.
     *
     * @param preferenceManager preferences of the desktop
     * @param defaults          default values by key
     */
    public PropertiesManager(PreferenceManager preferenceManager, Properties defaults) {
        this.preferences = preferenceManager.getPackage(PACKAGE);
        this.defaults = defaults == null ? new Properties() : defaults;
    }

    /** @return the blur factor (4..64) */
    public int getBlurFactor() {
        int fallback = Numbers.getInteger(defaults.getProperty(BLUR_FACTOR), DEFAULT_BLUR_FACTOR);
        return Math.max(4, Math.min(64, preferences.getInt(BLUR_FACTOR, fallback)));
    }

    /** @param blurFactor the blur factor to keep */
    public void setBlurFactor(int blurFactor) {
        preferences.put(BLUR_FACTOR, blurFactor);
        Message.print("PropertiesManager", "Blur factor = " + blurFactor);
    }

    /** @return the erase color above the horizon */
    public Color getEraseColorAboveHorizon() {
        return preferences.getColor(ERASE_COLOR_ABOVE, defaultColor(ERASE_COLOR_ABOVE, EraseManager.ERASE_ABOVE_DEFAULT));
    }

    /** @param color the erase color above the horizon */
    public void setEraseColorAboveHorizon(Color color) {
        preferences.put(ERASE_COLOR_ABOVE, color);
    }

    /** @return the erase color below the horizon */
    public Color getEraseColorBelowHorizon() {
        return preferences.getColor(ERASE_COLOR_BELOW, defaultColor(ERASE_COLOR_BELOW, EraseManager.ERASE_BELOW_DEFAULT));
    }

    /** @param color the erase color below the horizon */
    public void setEraseColorBelowHorizon(Color color) {
        preferences.put(ERASE_COLOR_BELOW, color);
    }

    /* A default color given as "r,g,b" in the defaults, else the fallback. */
    private Color defaultColor(String key, Color fallback) {
        String value = defaults.getProperty(key);
        if (value == null) {
            return fallback;
        }
        String[] parts = value.split(",");
        if (parts.length != 3) {
            return fallback;
        }
        return new Color(Numbers.getInteger(parts[0].trim(), fallback.getRed()),
                Numbers.getInteger(parts[1].trim(), fallback.getGreen()), Numbers.getInteger(parts[2].trim(), fallback.getBlue()));
    }
}
