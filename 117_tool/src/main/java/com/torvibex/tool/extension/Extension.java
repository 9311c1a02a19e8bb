package com.torvibex.tool.extension;

/**
 * An extension of the application: a part that registers its drivers, functions or
 * application extensions when the application starts.
 * <p>
 * Each implementation has a public no-argument constructor and is registered as a
 * {@link java.util.ServiceLoader} provider of this interface (a
 * "META-INF/services/com.torvibex.tool.extension.Extension" file); see {@link ExtensionManager}.
 */
public interface Extension {

    /**
     * Get a description of the extension, for the log.
     *
     * @return the description
     */
    String getDescription();

    /**
     * Register what the extension adds to the application.
     *
     * @throws Exception when the registration fails
     */
    void register() throws Exception;

    /**
     * Remove what {@link #register()} added.
     *
     * @throws Exception when the removal fails
     */
    void unregister() throws Exception;
}
