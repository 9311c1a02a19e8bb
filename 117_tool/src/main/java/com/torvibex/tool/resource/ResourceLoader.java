package com.torvibex.tool.resource;

import java.io.InputStream;

/**
 * The resources (images, files) of one module of the application.
 * <p>
 * Each module has a subclass with a public no-argument constructor, registered as a
 * {@link java.util.ServiceLoader} provider of this class (a
 * "META-INF/services/com.torvibex.tool.resource.ResourceLoader" file on the class path).
 * {@link Resources} asks the loaders in turn for a resource.
 */
public abstract class ResourceLoader {

    /** The name of the module. */
    private final String moduleName;

    /**
     * Create the loader of a module.
     *
     * @param moduleName the name of the module
     */
    protected ResourceLoader(String moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * Get the name of the module.
     *
     * @return the module name
     */
    public final String getModuleName() {
        return moduleName;
    }

    /**
     * Open a resource of the module.
     *
     * @param name the resource path
     * @return the stream, or null if the module has no such resource
     */
    public abstract InputStream getResourceAsStream(String name);

    /**
     * Open an image of the module.
     *
     * @param name the image file name
     * @return the stream, or null if the module has no such image
     */
    public abstract InputStream getImageResource(String name);

    @Override
    public String toString() {
        return "ResourceLoader[" + moduleName + "]";
    }
}
