package com.torvibex.app.ext.gis;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the gis extension known to the application by registering the class name of
 * GisModuleClient (listed in META-INF/services, found by the extension manager).
 */
public final class ExtensionRegistration implements Extension {

    @Override
    public final String getDescription() {
        return "The 'gis' application extension";
    }

    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(GisModuleClient.class.getName());
    }

    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(GisModuleClient.class.getName());
    }
}
