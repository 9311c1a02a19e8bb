package com.torvibex.tool.setting;

/**
 * Reads values (such as service API keys) from the settings.
 * <p>
 * The settings hold these values in plain text, so {@link #unscrambleString(String)} hands
 * them back as they are: it does not decode anything.
 */
public final class StringScrambler {

    // All members are static.
    private StringScrambler() {
    }

    /**
     * Return a value read from the settings. The value is kept in plain text, so it is returned
     * unchanged; this is not a decoder.
     *
     * @param value the value as given in the settings (may be null)
     * @return the same value
     */
    public static String unscrambleString(String value) {
        return value;
    }
}
