package com.torvibex.app.ext.backdrop;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the 3D backdrop extension known to the application by registering the class name of
 * BackdropExtension (listed in META-INF/services, found by the extension manager).
 */
public final class ExtensionRegistration implements Extension {

    @Override
    public final String getDescription() {
        return "The '3D backdrop' application extension";
    }

    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(BackdropExtension.class.getName());
    }

    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(BackdropExtension.class.getName());
    }
}
