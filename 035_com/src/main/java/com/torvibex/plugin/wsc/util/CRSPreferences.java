package com.torvibex.plugin.wsc.util;

import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.util.Properties;

/**
 * This class manages preferences for URN CRS definitions.
 *
 *
 */
public final class CRSPreferences {
    /** Properties. */
    private Properties properties;

    /**
     * Creates a preference document
     * @param properties Properties.
     */
    public CRSPreferences(Properties properties) {
        // A null properties object is replaced by an empty one. Lookups then report no swap_axis
        // configuration instead of failing.
        if (properties == null) {
            properties = new Properties();
        }
        this.properties = properties;
    }

    /**
     * Tests if the axis order is reversed for the specified CRS name.
     * @param srsName CRS name.
     * @return The result of the test.
     */
    public Boolean isAxisOrderReversed(final String srsName) {
        // The result has three values. It is null when the name is null or empty or when no
        // swap_axis property exists. It is TRUE when the name is listed, and FALSE when a list
        // exists but does not contain the name.
        Message.print("CRSPreferences", "Is the axis order reversed for '" + srsName + "' ?");
        if (srsName == null) {
            return null;
        }
        if (Strings.getLength(srsName) == 0) {
            return null;
        }

        String swapAxis = this.properties.getProperty("swap_axis", null);
        Message.print("CRSPreferences", this.properties.toString());
        if (swapAxis != null) {
            Message.print("CRSPreferences", "The 'swap_axis' list is '" + swapAxis + "'");
            // Entries are split on ';' and ',' and each is compared with the whole SRS name,
            // ignoring case. A URN therefore has to appear in the list in exactly that form, apart
            // from case.
            String[] epsgCodes = Strings.split(swapAxis, ";,");
            for (String epsgCode : epsgCodes) {
                if (srsName.equalsIgnoreCase(epsgCode)) {
                    Message.print("CRSPreferences", "In the swap_axis list");
                    return Boolean.TRUE;
                }
            }
            Message.print("CRSPreferences", "Not in the swap_axis list");
            return Boolean.valueOf(false);
        } else {
            // Important : do not set to false, otherwise it sets the reverse axis even if it is ok !
            Message.print("CRSPreferences", "There is no 'swap_axis' configuration, defaulting to orbit crs axis definition");
            return null;
        }
    }
}
