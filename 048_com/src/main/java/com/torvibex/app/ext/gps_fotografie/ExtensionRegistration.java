package com.torvibex.app.ext.gps_fotografie;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.gps_photography.GPSPhotographyExtension;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the GPS photography extensions known to the application by registering the class names
 * of GPSFotografieClient (the photo themes of the photolocator data set) and
 * GPSPhotographyExtension (the GPS photography module of the library); listed in
 * META-INF/services, found by the extension manager.
 */
public final class ExtensionRegistration implements Extension {

    /**
     * Returns the description of this extension.
     *
     * @return Description string.
     */
    @Override
    public final String getDescription() {
        return "The 'gps photography' application extensions";
    }

    /**
     * Registers the GPS photography extension classes in the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful registration.
     */
    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(GPSFotografieClient.class.getName());
        AppExtensionManager.addExtension(GPSPhotographyExtension.class.getName());
    }

    /**
     * Un-registers the GPS photography extension classes from the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful unregistration.
     */
    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(GPSFotografieClient.class.getName());
        AppExtensionManager.removeExtension(GPSPhotographyExtension.class.getName());
    }
}
