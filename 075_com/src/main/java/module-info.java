/**
 * Declares the line-of-sight module, which depends on the desktop, framework, detection,
 * licensing, point cloud and mapping modules, exports its packages and registers
 * elnorix.ModuleResources as its ResourceLoader service.
 */
module ext.ind.line.of.sight {
    requires java.desktop;
    requires core.appframework;
    requires core.orbit;
    requires core.detection;
    requires core.tool;
    requires core.uif;
    requires core.interactive;
    requires core.license;
    requires driver.pointcloud;
    requires edl.framework;
    requires ext.ind.mapping;
    requires ext.ind.mobile.mapping;
    exports elnorix;
    exports com.torvibex.app.ext.line_of_sight;
    exports com.torvibex.app.ext.line_of_sight.analyze;
    exports com.torvibex.app.ext.line_of_sight.control;
    exports com.torvibex.app.ext.line_of_sight.datatype;
    exports com.torvibex.app.ext.line_of_sight.model;
    provides com.torvibex.tool.resource.ResourceLoader with elnorix.ModuleResources;
}
