/*
 * Registers the spatial SQL resource driver with the resource driver manager under its class name,
 * and removes it by that same name on unregister, so the manager knows the driver only by that
 * name.
 */
package com.torvibex.orbitx.driver.spatialsql;

import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.tool.extension.Extension;

/**
 * The Extension interface to the spatial SQL resource driver (".odb" spatial database files).
 */
public final class SpatialDriverExtension implements Extension {

    public final String getDescription() {
        return "Spatial SQL driver extension to the orbit resource driver API";
    }

    public final void register() throws Exception {
        ResourceDriverManager.addDriver(SpatialDriver.class.getName());
    }

    public final void unregister() throws Exception {
        ResourceDriverManager.removeDriver(SpatialDriver.class.getName());
    }
}
