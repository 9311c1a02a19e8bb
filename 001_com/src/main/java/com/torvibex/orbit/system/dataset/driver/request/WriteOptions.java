package com.torvibex.orbit.system.dataset.driver.request;

import java.util.Properties;

/**
 * Access to the options given when writing a data set.
 */
public final class WriteOptions {

    /**
     * Gets an option value.
     * @param options Write options (may be null)
     * @param name Option name
     * @param defaultValue Value returned when the option is not set
     * @return Option value, or the default value
     */
    public static String getValue(Properties options, String name, String defaultValue) {
        if (options == null) return defaultValue;
        return options.getProperty(name, defaultValue);
    }

    private WriteOptions() {
    }
}
