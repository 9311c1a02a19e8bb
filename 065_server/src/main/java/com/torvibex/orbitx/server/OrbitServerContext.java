package com.torvibex.orbitx.server;

import com.torvibex.orbitx.server.plugin.DynamicConfigurationPlugin;

/**
 * The orbit server as its plugins and data managers see it.
 */
public interface OrbitServerContext {

    /**
     * Adds a plugin: it is initialized, then asked for datasets with every opened context. A plugin
     * whose initialization fails is not added (the failure is logged).
     *
     * @param plugin the plugin
     */
    void addDynamicConfiguration(DynamicConfigurationPlugin plugin);

    /**
     * @return true when the server lets users edit datasets (those with an "editable" permission)
     */
    boolean areDataSetsEditable();
}
