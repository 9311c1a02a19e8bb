package com.torvibex.app.ext.clearance_checker;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the clearance checker known to the application by registering the class name of
 * ClearanceCheckerExtension (listed in META-INF/services, found by the extension manager).
 */
public final class ExtensionRegistration implements Extension {

    /**
     * Returns the description of this extension.
     *
     * @return Description string.
     */
    @Override
    public final String getDescription() {
        return "The 'clearance checker' application extension";
    }

    /**
     * Registers the clearance checker in the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful registration.
     */
    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(ClearanceCheckerExtension.class.getName());
    }

    /**
     * Un-registers the clearance checker from the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful unregistration.
     */
    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(ClearanceCheckerExtension.class.getName());
    }
}
