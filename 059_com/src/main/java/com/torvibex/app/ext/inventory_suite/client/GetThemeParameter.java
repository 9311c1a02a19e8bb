package com.torvibex.app.ext.inventory_suite.client;

import com.torvibex.app.edl.util.DataObjectMap;

/**
 * Reads the parameters of a theme from the extension settings.
 */
public final class GetThemeParameter {

    private GetThemeParameter() {
    }

    /**
     * Gives the name under which a theme keeps its files: the setting
     * {@code <application>.THEME.<code>.NAME}, else {@code THEME.<code>.NAME}, else the theme code.
     * @param settings the extension settings (may be null)
     * @param applicationName the application name (may be null)
     * @param themeCode the theme code
     * @return the theme name
     */
    public static String getNameTheme(DataObjectMap settings, String applicationName, String themeCode) {
        if (settings == null || themeCode == null) {
            return themeCode;
        }
        String key = "THEME." + themeCode + ".NAME";
        String name = null;
        if (applicationName != null && !applicationName.isEmpty()) {
            name = settings.getString(applicationName + "." + key, null);
        }
        if (name == null || name.isEmpty()) {
            name = settings.getString(key, null);
        }
        return (name == null || name.isEmpty()) ? themeCode : name;
    }
}
