package com.torvibex.app.ext.contextshare;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the context share extension known to the application by registering the class name of
 * ContextShareExtension (listed in META-INF/services, found by the extension manager).
 */
public final class ExtensionRegistration implements Extension {

    /**
     * Returns the description of this extension.
     *
     * @return Description string.
     */
    @Override
    public final String getDescription() {
        return "The 'context share' application extension";
    }

    /**
     * Registers the context share extension in the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful registration.
     */
    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(ContextShareExtension.class.getName());
    }

    /**
     * Un-registers the context share extension from the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful unregistration.
     */
    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(ContextShareExtension.class.getName());
    }
}
