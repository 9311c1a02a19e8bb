package com.torvibex.orbit.core.dataset;

import java.util.Properties;

/**
 * Properties of the resource of a dataset (file, format, size...), as shown to the user.
 */
public final class DataSetProperties {
    private final Properties properties;

    /** @param properties the properties, copied */
    public DataSetProperties(Properties properties) {
        this.properties = new Properties();
        if (properties != null)
            this.properties.putAll(properties);
    }

    /** @return a copy of the properties */
    public Properties getProperties() {
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }
}
