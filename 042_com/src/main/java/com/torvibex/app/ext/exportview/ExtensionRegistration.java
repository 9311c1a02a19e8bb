/*
 * Registers and unregisters the export extension with the application's extension manager, keyed
 * by the fully qualified class name of ExtensionManager, so both calls use the same key.
 */
package com.torvibex.app.ext.exportview;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

public final class ExtensionRegistration implements Extension {

    public final String getDescription() {
        return "The 'exportview' application extension";
    }

    public final void register() throws Exception {
        AppExtensionManager.addExtension(ExtensionManager.class.getName());
    }

    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(ExtensionManager.class.getName());
    }
}
