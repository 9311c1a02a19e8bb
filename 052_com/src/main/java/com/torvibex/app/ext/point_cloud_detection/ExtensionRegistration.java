package com.torvibex.app.ext.point_cloud_detection;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the point cloud detection extension known to the application by registering the class
 * name of PointCloudDetectionExtension (listed in META-INF/services, found by the extension
 * manager).
 */
public final class ExtensionRegistration implements Extension {

    /**
     * Returns the description of this extension.
     *
     * @return Description string.
     */
    @Override
    public final String getDescription() {
        return "The 'point cloud detection' application extension";
    }

    /**
     * Registers the extension class in the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful registration.
     */
    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(PointCloudDetectionExtension.class.getName());
    }

    /**
     * Un-registers the extension class from the application extension manager; add and remove use
     * the same class name.
     *
     * @throws Exception Any exception, that may prevent from successful unregistration.
     */
    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(PointCloudDetectionExtension.class.getName());
    }
}
