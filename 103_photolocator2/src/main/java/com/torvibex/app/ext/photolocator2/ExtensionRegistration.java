package com.torvibex.app.ext.photolocator2;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the field photo locator extension known to the application by registering the class name
 * of PhotoLocatorClient (listed in META-INF/services, found by the extension manager).
 */
public final class ExtensionRegistration implements Extension {

    @Override
    public final String getDescription() {
        return "The 'photo locator (field photos)' application extension";
    }

    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(PhotoLocatorClient.class.getName());
    }

    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(PhotoLocatorClient.class.getName());
    }
}
