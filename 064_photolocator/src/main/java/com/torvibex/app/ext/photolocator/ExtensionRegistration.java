package com.torvibex.app.ext.photolocator;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the photo locator extension known to the application by registering the class name of its
 * ExtensionManager (listed in META-INF/services, found by the extension manager).
 */
public final class ExtensionRegistration implements Extension {

    @Override
    public final String getDescription() {
        return "The 'photo locator' application extension";
    }

    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(ExtensionManager.class.getName());
    }

    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(ExtensionManager.class.getName());
    }
}
