package com.torvibex.app.ext.mapping.metadata;

import com.torvibex.tool.setting.Settings;

import java.awt.Color;

/**
 * The processing statuses of a mapping resource (the "metadata_status_..." codes), with their
 * display text and colour.
 */
public final class MetaDataStatussen {

    /** The status codes, their default display text and their colour. */
    private static final Object[][] STATUSSEN = {
        { "metadata_status_imported", "Imported", new Color(255, 204, 0) },
        { "metadata_status_added", "Added", new Color(255, 204, 0) },
        { "metadata_status_delivered", "Delivered", new Color(0, 102, 204) },
        { "metadata_status_in_process", "In process", new Color(204, 0, 0) },
        { "metadata_status_processed", "Processed", new Color(128, 128, 128) },
        { "metadata_status_to_be_consolidated", "To be consolidated", new Color(255, 128, 0) },
        { "metadata_status_consolidated", "Consolidated", new Color(0, 153, 0) },
        { "metadata_status_exported", "Exported", new Color(0, 153, 0) },
    };

    private MetaDataStatussen() {
    }

    /**
     * Get the display text of a status.
     * @param status the status code
     * @return the text (language key "mapping.&lt;code&gt;"), or null for an unknown code
     */
    public static String getStatus(String status) {
        for (Object[] entry : STATUSSEN) {
            if (entry[0].equals(status)) {
                return Settings.getLanguage("mapping." + status, (String) entry[1]);
            }
        }
        return null;
    }

    /**
     * Get the colour of a status.
     * @param status the status code
     * @return the colour, or null for an unknown code
     */
    public static Color getColorStatus(String status) {
        for (Object[] entry : STATUSSEN) {
            if (entry[0].equals(status)) {
                return (Color) entry[2];
            }
        }
        return null;
    }
}
