package com.torvibex.app.ext.cloud3dm;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the 3D Mapping Cloud upload extension known to the application by registering the class name of
 * Cloud3DMExtension (listed in META-INF/services, found by the extension manager).
 */
public final class ExtensionRegistration implements Extension {

    /**
     * Returns the description of this extension.
     *
     * @return Description string.
     */
    @Override
    public final String getDescription() {
        return "The '3D Mapping Cloud upload' application extension";
    }

    /**
     * Registers the 3D Mapping Cloud upload extension in the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful registration.
     */
    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(Cloud3DMExtension.class.getName());
    }

    /**
     * Un-registers the 3D Mapping Cloud upload extension from the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful unregistration.
     */
    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(Cloud3DMExtension.class.getName());
    }
}
