package com.torvibex.orbit.system.dataset.driver;

import java.util.Properties;

/**
 * A resource name that may carry access properties after the plain name, separated by '|',
 * for example "roads.shp|encoding=UTF-8|readonly=true". A '|' never occurs in file names, so a
 * name without it is taken whole.
 */
public final class ExtendedResourceName {

    private final String resourceName;
    private final Properties accessProperties;

    /**
     * Splits an extended resource name.
     * @param extendedName Resource name, optionally followed by access properties
     */
    public ExtendedResourceName(String extendedName) {
        if (extendedName == null) {
            throw new IllegalArgumentException("ExtendedResourceName : The resource name is null");
        }
        this.accessProperties = new Properties();
        String[] parts = extendedName.split("\\|");
        this.resourceName = parts.length == 0 ? "" : parts[0];
        // Each further part is "key=value"; a part without '=' is a key with an empty value.
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            if (part.length() == 0) continue;
            int eq = part.indexOf('=');
            if (eq < 0) accessProperties.setProperty(part.trim(), "");
            else accessProperties.setProperty(part.substring(0, eq).trim(), part.substring(eq + 1));
        }
    }

    /**
     * @return Plain resource name, without access properties
     */
    public final String getResourceName() {
        return resourceName;
    }

    /**
     * @return Access properties (empty if the name has none)
     */
    public final Properties getAccessProperties() {
        return accessProperties;
    }
}
