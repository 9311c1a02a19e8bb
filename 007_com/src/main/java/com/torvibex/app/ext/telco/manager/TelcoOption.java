package com.torvibex.app.ext.telco.manager;

public class TelcoOption {
    /**
     * Option keys are plain strings, so changing a value changes the key itself.
     */
    public static final String OPTION_LINE_OF_SIGHT = "line_of_sight";  // Ligne de vue directe
    public static final String OPTION_VIEWSHED = "viewshed";                // Champ de visibilité (avec occultations)
}
