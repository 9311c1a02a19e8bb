package com.torvibex.app.ext.parallel_extraction;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the parallel extraction known to the application by registering the class name of
 * ParallelExtractionExtension (listed in META-INF/services, found by the extension manager).
 */
public final class ExtensionRegistration implements Extension {

    /**
     * Returns the description of this extension.
     *
     * @return Description string.
     */
    @Override
    public final String getDescription() {
        return "The 'parallel extraction' application extension";
    }

    /**
     * Registers the parallel extraction in the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful registration.
     */
    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(ParallelExtractionExtension.class.getName());
    }

    /**
     * Un-registers the parallel extraction from the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful unregistration.
     */
    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(ParallelExtractionExtension.class.getName());
    }
}
