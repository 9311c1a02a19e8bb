package com.torvibex.app.ext.floorplan_builder;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the floor plan builder known to the application by registering the class name of
 * FloorplanBuilderExtension (listed in META-INF/services, found by the extension manager).
 */
public final class ExtensionRegistration implements Extension {

    /**
     * Returns the description of this extension.
     *
     * @return Description string.
     */
    @Override
    public final String getDescription() {
        return "The 'floor plan builder' application extension";
    }

    /**
     * Registers the floor plan builder in the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful registration.
     */
    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(FloorplanBuilderExtension.class.getName());
    }

    /**
     * Un-registers the floor plan builder from the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful unregistration.
     */
    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(FloorplanBuilderExtension.class.getName());
    }
}
