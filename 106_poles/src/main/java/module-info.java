/**
 * Declares the poles extension module: which platform and sibling modules it reads, which packages
 * it exports, and the resource loader service it provides.
 */
module ext.ind.poles {

    // Needed for the java.awt classes, such as Graphics2D, used to draw intermediate results.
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

    exports module_ext_ind_poles;
    exports com.torvibex.app.ext.poles;
    exports com.torvibex.app.ext.poles.analyze;
    exports com.torvibex.app.ext.poles.control;
    exports com.torvibex.app.ext.poles.datatype;
    exports com.torvibex.app.ext.poles.model;

    // Lets ServiceLoader lookups of ResourceLoader find this module's ModuleResources.
    provides com.torvibex.tool.resource.ResourceLoader with module_ext_ind_poles.ModuleResources;
}
