/**
 * Declares the point cloud detection extension module, which reads the framework, detection and
 * driver modules and three other extensions, and exports its packages to other modules.
 */
module ext.ind.point.cloud.detection {
    requires java.desktop;
    requires core.appframework;
    requires core.orbit;
    requires core.detection;
    requires core.tool;
    requires core.uif;
    requires core.interactive;
    requires core.license;
    requires driver.pointcloud;
    requires driver.photo;
    requires edl.framework;

    // The inventory suite and asset inventory modules supply the clients that
    // collectPointCloudPointers asks for point cloud pointers.
    requires ext.ind.inventory.suite;
    requires ext.ind.gps.photography;
    requires ext.ind.asset.inventory;

    // Registers ModuleResources as a ResourceLoader service implementation, which ServiceLoader
    // lookups can find.
    provides com.torvibex.tool.resource.ResourceLoader with
            melnoto.ModuleResources;

    exports melnoto;
    exports com.torvibex.app.ext.point_cloud_detection;
    exports com.torvibex.app.ext.point_cloud_detection.analyze;
    exports com.torvibex.app.ext.point_cloud_detection.control;
    exports com.torvibex.app.ext.point_cloud_detection.datatype;
    exports com.torvibex.app.ext.point_cloud_detection.model;
}
