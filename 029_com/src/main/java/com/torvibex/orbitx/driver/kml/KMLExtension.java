/*
 * Plugs the KML driver into ResourceDriverManager: register adds it under its class name and
 * unregister removes that same name.
 */
package com.torvibex.orbitx.driver.kml;

import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.tool.extension.Extension;

/**
 * The Extension interface to the KML driver.
 */
public final class KMLExtension implements Extension {

    public final String getDescription() {
        return "KML extension to the orbit resource driver API";
    }

    public final void register() throws Exception {
        // Registration is by class name, so KMLDriver must stay loadable under that name.
        ResourceDriverManager.addDriver(KMLDriver.class.getName());
    }

    public final void unregister() throws Exception {
        ResourceDriverManager.removeDriver(KMLDriver.class.getName());
    }
}
