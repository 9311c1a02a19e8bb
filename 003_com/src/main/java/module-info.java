/**
 * Declares the point cloud tool module, with the modules it needs, the four packages it opens to
 * other modules and one service it provides.
 */
module tool.pointcloud {
    requires java.desktop;
    requires core.tool;
    requires core.toolx;
    requires core.orbit;
    requires core.detection;
    requires core.uif;
    requires core.license;
    requires driver.pointcloud;
    exports quabeno;
    exports com.torvibex.orbitx.tool_pointcloud.opc;
    exports com.torvibex.orbitx.tool_pointcloud.selection;
    exports com.torvibex.orbitx.tool_pointcloud.tin;
    // ServiceLoader lookups of ResourceLoader will find this implementation.
    provides com.torvibex.tool.resource.ResourceLoader with quabeno.ModuleResources;
}
