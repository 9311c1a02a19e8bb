package com.torvibex.orbit.system.dataset.driver;

import java.util.Properties;

/**
 * One resource format handled by a driver: its name, the pattern of resource names it accepts,
 * the quality with which the driver reads and writes it, and its format properties (see
 * {@link FormatProperties}).
 */
public final class ResourceFormat {

    private final String name;
    private final String description;
    private final String version;
    private final String resourceNamePattern;
    private final float readQuality;
    private final float writeQuality;
    private final boolean vectorFormat;
    private final boolean databaseBased;
    private final Properties properties;

    /**
     * Creates a format description.
     * @param name Short name of the format, such as "GeoJSON"
     * @param description Description shown to the user
     * @param version Version of the format
     * @param resourceNamePattern Pattern of accepted resource names, such as "*.geojson"
     * @param readQuality Read quality; 0 or less means the format cannot be read
     * @param writeQuality Write quality; 0 or less means the format cannot be written
     * @param vectorFormat True for a vector format, false for an image format
     * @param databaseBased True if the resource is a database rather than a plain file
     * @param properties Format properties
     */
    public ResourceFormat(String name, String description, String version, String resourceNamePattern,
                          float readQuality, float writeQuality, boolean vectorFormat, boolean databaseBased,
                          Properties properties) {
        this.name = name;
        this.description = description;
        this.version = version;
        this.resourceNamePattern = resourceNamePattern;
        this.readQuality = readQuality;
        this.writeQuality = writeQuality;
        this.vectorFormat = vectorFormat;
        this.databaseBased = databaseBased;
        this.properties = (properties == null) ? FormatProperties.createDefaultProperties() : properties;
    }

    /**
     * @return Short name of the format
     */
    public final String getName() {
        return name;
    }

    /**
     * @return Description of the format
     */
    public final String getDescription() {
        return description;
    }

    /**
     * @return Pattern of the resource names accepted by this format
     */
    public final String getResourceNamePattern() {
        return resourceNamePattern;
    }

    /**
     * @return Read quality, 0 or less when the format cannot be read
     */
    public final float getReadQuality() {
        return readQuality;
    }

    /**
     * @return Write quality, 0 or less when the format cannot be written
     */
    public final float getWriteQuality() {
        return writeQuality;
    }

    /**
     * @return True if this is an image format rather than a vector format
     */
    public final boolean isImageFormat() {
        return !vectorFormat;
    }

    /**
     * @return True if the resource is a database rather than a plain file
     */
    public final boolean isDatabaseBased() {
        return databaseBased;
    }

    @Override
    public final String toString() {
        return "[ResourceFormat:name='" + name + "',version='" + version + "',pattern='" + resourceNamePattern +
                "',read=" + readQuality + ",write=" + writeQuality + ",properties=" + properties + "]";
    }
}
