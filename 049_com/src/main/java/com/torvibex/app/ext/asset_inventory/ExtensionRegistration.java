package com.torvibex.app.ext.asset_inventory;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the asset inventory extension known to the application by registering the class
 * name of AssetInventoryClient (listed in META-INF/services, found by the extension
 * manager).
 */
public final class ExtensionRegistration implements Extension {

    /**
     * Returns the description of this extension.
     *
     * @return Description string.
     */
    @Override
    public final String getDescription() {
        return "The 'asset inventory' application extension";
    }

    /**
     * Registers the extension class in the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful registration.
     */
    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(AssetInventoryClient.class.getName());
    }

    /**
     * Un-registers the extension class from the application extension manager; add and remove use
     * the same class name.
     *
     * @throws Exception Any exception, that may prevent from successful unregistration.
     */
    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(AssetInventoryClient.class.getName());
    }
}
