package com.torvibex.app.ext.template_extraction;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the template extraction extension known to the application by registering the class name of
 * TemplateExtractionExtension (listed in META-INF/services, found by the extension manager).
 */
public final class ExtensionRegistration implements Extension {

    /**
     * Returns the description of this extension.
     *
     * @return Description string.
     */
    @Override
    public final String getDescription() {
        return "The 'template extraction' application extension";
    }

    /**
     * Registers the template extraction extension in the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful registration.
     */
    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(TemplateExtractionExtension.class.getName());
    }

    /**
     * Un-registers the template extraction extension from the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful unregistration.
     */
    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(TemplateExtractionExtension.class.getName());
    }
}
