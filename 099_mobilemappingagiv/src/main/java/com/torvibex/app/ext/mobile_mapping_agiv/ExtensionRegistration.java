package com.torvibex.app.ext.mobile_mapping_agiv;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the mobile mapping AGIV sign-in known to the application by registering the class name of
 * MobileMappingAgivExtension (listed in META-INF/services, found by the extension manager).
 */
public final class ExtensionRegistration implements Extension {

    /**
     * Returns the description of this extension.
     *
     * @return Description string.
     */
    @Override
    public final String getDescription() {
        return "The 'mobile mapping AGIV sign-in' application extension";
    }

    /**
     * Registers the mobile mapping AGIV sign-in in the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful registration.
     */
    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(MobileMappingAgivExtension.class.getName());
    }

    /**
     * Un-registers the mobile mapping AGIV sign-in from the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful unregistration.
     */
    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(MobileMappingAgivExtension.class.getName());
    }
}
