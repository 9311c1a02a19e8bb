package com.torvibex.app.ext.photolocator;

/**
 * The settings of a photo locator that the photo mappings read when they store photos in a
 * dataset.
 */
public interface I_PhotoLocatorSettings {

    /**
     * @return The name of the project the photos are stored under, or null for the default one.
     */
    public String getProjectName();

    /**
     * @return The folder or URL the photos are published at, or null to store the paths of the
     * photo files.
     */
    public String getCustomLocation();

    /**
     * @return The folder of the templates (the thumbnail annotation template).
     */
    public String getTemplateDir();
}
