package com.torvibex.app.ext.inventory_suite;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the inventory suite extension known to the application by registering the class name of
 * InventorySuiteClient (listed in META-INF/services, found by the extension manager).
 */
public final class ExtensionRegistration implements Extension {

    @Override
    public final String getDescription() {
        return "The 'inventory suite' application extension";
    }

    /**
     * Registers the inventory suite extension class in the application extension manager.
     */
    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(InventorySuiteClient.class.getName());
    }

    /**
     * Un-registers the inventory suite extension class.
     */
    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(InventorySuiteClient.class.getName());
    }
}
