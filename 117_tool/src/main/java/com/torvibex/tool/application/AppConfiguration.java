package com.torvibex.tool.application;

/**
 * The configuration of the running application, made by
 * {@link com.torvibex.tool.start.Start#init(com.torvibex.tool.argument.Arguments)} and given by
 * {@link com.torvibex.tool.start.Start#getAppConfiguration()}.
 * The settings themselves are read through {@link com.torvibex.tool.setting.Settings}.
 */
public final class AppConfiguration {

    /**
     * Create the configuration.
     */
    public AppConfiguration() {
        // The settings are held by Settings and ResourceManager.
    }
}
