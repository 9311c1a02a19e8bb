package com.torvibex.app.ext.panorama;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the mobile mapping extension known to the application by registering the class name of
 * its ExtensionManager (listed in META-INF/services, found by the extension manager).
 */
public final class ExtensionRegistration implements Extension {

    /**
     * Returns the description of this extension.
     *
     * @return Description string.
     */
    @Override
    public final String getDescription() {
        return "The 'mobile mapping' application extension";
    }

    /**
     * Registers the mobile mapping extension class in the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful registration.
     */
    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(ExtensionManager.class.getName());
    }

    /**
     * Un-registers the mobile mapping extension class from the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful unregistration.
     */
    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(ExtensionManager.class.getName());
    }
}
