package com.torvibex.app.ext.imagecalculator;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * This application extension provides tools for processing raster data.
 */
public final class ExtensionRegistration implements Extension  {

    // ---------------------------------------------------------- Public Methods

    /**
     * Get an informative description about this extension.
     */
    public final String getDescription() {
        return "The 'imagecalculator' application extension";
    }

    /**
     * Register this extension to the AppExtensionManager.
     */
    public final void register() throws Exception {
        // Registration uses the fully qualified class name, so unregister must pass the same name
        // to remove it.
        AppExtensionManager.addExtension(ExtensionManager.class.getName());
    }

    /**
     * Removes this extension from the AppExtensionManager.
     */
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(ExtensionManager.class.getName());
    }

}
