/**
 * Declares the slopes extension module. It needs the desktop API, the shipped core, detection and
 * point cloud modules and the mobile mapping sub-extension. It exports its packages and supplies
 * welvito.ModuleResources as a ResourceLoader.
 */
module ext.ind.slopes {
    // -- Java's standard modules --
    requires java.desktop;

    // -- Shipped modules --
    requires core.tool;
    requires core.orbit;
    requires core.detection;
    requires core.uif;
    requires core.interactive;
    requires core.appframework;
    requires driver.pointcloud;

    // -- Sub extensions --
    requires ext.ind.mobile.mapping;

    // -- exports sections --
    exports welvito;
    exports com.torvibex.app.ext.slopes;
    exports com.torvibex.app.ext.slopes.analyze;
    exports com.torvibex.app.ext.slopes.control;
    exports com.torvibex.app.ext.slopes.datatype;
    exports com.torvibex.app.ext.slopes.manager;

    // -- provides sections --
    provides com.torvibex.tool.resource.ResourceLoader with
            welvito.ModuleResources;
}
