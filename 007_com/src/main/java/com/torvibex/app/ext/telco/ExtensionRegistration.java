package com.torvibex.app.ext.telco;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the telco extension known to the application by registering the class name of
 * TelcoExtension (listed in META-INF/services, found by the extension manager).
 */
public final class ExtensionRegistration implements Extension {

    /**
     * Returns the description of this extension.
     *
     * @return Description string.
     */
    @Override
    public final String getDescription() {
        return "The 'telco' application extension";
    }

    /**
     * Registers the telco extension in the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful registration.
     */
    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(TelcoExtension.class.getName());
    }

    /**
     * Un-registers the telco extension from the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful unregistration.
     */
    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(TelcoExtension.class.getName());
    }
}
