package com.torvibex.app.ext.report;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the report extension known to the application by registering the class name of
 * ReportClient.
 */
public final class ReportExtension implements Extension {

    /**
     * Returns the description of this extension.
     *
     * @return Description string.
     */
    @Override
    public final String getDescription() {
        return "The 'report' application extension";
    }

    /**
     * Registers the report client in the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful registration.
     */
    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(ReportClient.class.getName());
    }

    /**
     * Un-registers the report client from the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful unregistration.
     */
    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(ReportClient.class.getName());
    }
}
