/*
 * Registers the point cloud resource driver with the resource driver manager by its class name,
 * and removes it again by the same name.
 */
package com.torvibex.orbitx.pointcloud.orbit;

import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.tool.extension.Extension;

/**
 * The Extension interface to the point cloud resource driver.
 */
public final class PointCloudDriverExtension implements Extension {

    public final String getDescription() {
        return "Point cloud (OPC) extension to the orbit resource driver API";
    }

    public final void register() throws Exception {
        // The driver is added by name, so unregister must pass this exact class name to remove it.
        ResourceDriverManager.addDriver(PointCloudDriver.class.getName());
    }

    public final void unregister() throws Exception {
        ResourceDriverManager.removeDriver(PointCloudDriver.class.getName());
    }
}
