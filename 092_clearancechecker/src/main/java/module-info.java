/**
 * Declares the clearance checker module: the desktop and platform modules it depends on, the
 * packages it makes visible to other modules, and its ResourceLoader service implementation.
 */
module ext.ind.clearance.checker {

    requires java.desktop;
    requires core.tool;
    requires core.license;
    requires core.orbit;
    requires core.detection;
    requires core.uif;

    requires core.interactive;
    requires core.appframework;
    requires driver.pointcloud;
    requires edl.framework;
    requires ext.ind.mapping;
    requires ext.ind.mobile.mapping;

    exports module_ext_ind_clearance_checker;

    exports com.torvibex.app.ext.clearance_checker;
    exports com.torvibex.app.ext.clearance_checker.analyze;
    exports com.torvibex.app.ext.clearance_checker.control;
    exports com.torvibex.app.ext.clearance_checker.datatype;
    exports com.torvibex.app.ext.clearance_checker.manager;
    exports com.torvibex.app.ext.clearance_checker.model;
    exports com.torvibex.app.ext.clearance_checker.tab;

    // Registers ModuleResources as a ResourceLoader provider, so a ServiceLoader lookup of that
    // service finds this module's resources.
    provides com.torvibex.tool.resource.ResourceLoader with
            module_ext_ind_clearance_checker.ModuleResources;

}
