package com.torvibex.app.ext.workingarea;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the working area extension known to the application by registering the class name of
 * WorkingAreaClient (listed in META-INF/services, found by the extension manager).
 */
public final class ExtensionRegistration implements Extension {

    /**
     * Returns the description of this extension.
     *
     * @return Description string.
     */
    @Override
    public final String getDescription() {
        return "The 'working area' application extension";
    }

    /**
     * Registers the working area client in the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful registration.
     */
    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(WorkingAreaClient.class.getName());
    }

    /**
     * Un-registers the working area client from the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful unregistration.
     */
    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(WorkingAreaClient.class.getName());
    }
}
