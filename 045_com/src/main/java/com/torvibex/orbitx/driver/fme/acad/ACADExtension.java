package com.torvibex.orbitx.driver.fme.acad;

import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.tool.extension.Extension;

/**
 * The extension that adds the AutoCAD resource driver to the resource driver manager.
 */
public final class ACADExtension implements Extension {

    /**
     * Returns the description of the extension.
     *
     * @return description of the extension.
     */
    public final String getDescription() {
        // Both register and unregister identify the driver by the fully qualified class name of
        // ACADDriver. Moving or renaming that class changes the key they share.
        return "FME ACAD extension to the orbit resource driver API";
    }

    /**
     * Registers the extension.
     *
     * @throws Exception if an error occurs.
     */
    public final void register() throws Exception {

        // register the ACAD driver
        ResourceDriverManager.addDriver(ACADDriver.class.getName());
    }

    /**
     * Unregisters the extension.
     *
     * @throws Exception if an error occurs.
     */
    public final void unregister() throws Exception {

        // unregister the ACAD driver
        ResourceDriverManager.removeDriver(ACADDriver.class.getName());
    }

}
