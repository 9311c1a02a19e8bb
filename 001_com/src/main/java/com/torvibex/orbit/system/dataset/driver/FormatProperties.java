package com.torvibex.orbit.system.dataset.driver;

import java.util.Properties;

/**
 * Helpers for the properties that describe what a resource format can store, such as
 * "ALLOWS_MULTIPLE_MODELS" or "STORES_Z_COORDINATE". Values are kept as "true" or "false".
 */
public final class FormatProperties {

    /**
     * Every property a format describes. A default set has all of them false.
     */
    private static final String[] NAMES = {
        "ALLOWS_MULTIPLE_MODELS", "ALLOWS_NO_MODELS", "ALLOWS_EMPTY_MODELS",
        "PRESERVES_MODEL_IDENTIFIERS", "PRESERVES_MODEL_NAMES",
        "STORES_POINT_SPATIAL_OBJECTS", "STORES_PATH_SPATIAL_OBJECTS", "STORES_IMAGE_SPATIAL_OBJECTS",
        "STORES_STRUCTURE_SPATIAL_OBJECTS", "DISTINCT_LINE_OR_AREA_GEOMETRY",
        "STORES_Z_COORDINATE", "STORES_M_COORDINATE",
        "ALLOWS_MULTIPLE_ATTRIBUTE_TABLES", "PRESERVES_ATTRIBUTE_TABLE_IDENTIFIERS",
        "PRESERVES_ATTRIBUTE_TABLE_NAMES", "PRESERVES_ATTRIBUTE_TYPES", "PRESERVES_OBJECT_IDENTIFIERS",
        "ALLOWS_MULTIPLE_ATTRIBUTE_ROWS", "ALLOWS_NO_ATTRIBUTE_ROWS",
        "STORES_REFERENCES", "STORES_LAYOUT_OBJECTS"
    };

    /**
     * Creates a property set in which the format supports nothing.
     * @return New properties with every known property set to false
     */
    public static Properties createDefaultProperties() {
        Properties properties = new Properties();
        for (String name : NAMES) {
            properties.setProperty(name, "false");
        }
        return properties;
    }

    /**
     * Sets a boolean format property.
     * @param properties Properties to change
     * @param name Property name
     * @param value Property value
     */
    public static void setBoolean(Properties properties, String name, boolean value) {
        properties.setProperty(name, value ? "true" : "false");
    }

    private FormatProperties() {
    }
}
