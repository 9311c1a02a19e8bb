package com.torvibex.app.ext.point_cloud_change;

import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.tool.extension.Extension;

/**
 * Makes the point cloud change extension known to the application by registering the class name of
 * PointCloudChangeExtension (listed in META-INF/services, found by the extension manager).
 */
public final class ExtensionRegistration implements Extension {

    /**
     * Returns the description of this extension.
     *
     * @return Description string.
     */
    @Override
    public final String getDescription() {
        return "The 'point cloud change' application extension";
    }

    /**
     * Registers the point cloud change extension in the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful registration.
     */
    @Override
    public final void register() throws Exception {
        AppExtensionManager.addExtension(PointCloudChangeExtension.class.getName());
    }

    /**
     * Un-registers the point cloud change extension from the application extension manager.
     *
     * @throws Exception Any exception, that may prevent from successful unregistration.
     */
    @Override
    public final void unregister() throws Exception {
        AppExtensionManager.removeExtension(PointCloudChangeExtension.class.getName());
    }
}
