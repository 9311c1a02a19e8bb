package com.torvibex.app.ext.inventory_suite.client;

/**
 * Key names of the themes file and of the theme entries in the extension settings.
 */
public final class XMLParameters {

    /** The element holding all theme entries. */
    public static final String XML_THEMES = "THEMES";
    /** One theme entry. */
    public static final String XML_THEME = "THEME";
    /** The data set (file path) of a theme. */
    public static final String XML_DATASET = "DATASET";
    /** Whether a theme is archived. */
    public static final String XML_ARCHIVE = "ARCHIVE";
    /** The attributes hidden in the inventory table of a theme, comma separated. */
    public static final String XML_ATTRIBUTES_HIDDEN = "ATTRIBUTES.HIDDEN";
    /** The column widths of the inventory table of a theme, comma separated. */
    public static final String XML_WIDTHS = "WIDTHS";

    private XMLParameters() {
    }
}
