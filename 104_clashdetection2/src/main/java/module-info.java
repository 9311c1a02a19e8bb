/**
 * Declares the clash detection extension module: the desktop, platform, detection, licensing and
 * other extension modules it reads, the packages it exports, and the localization resource loader
 * it provides as a service.
 */
module ext.ind.clash.detection {
    // Needed for the Swing types, such as JToggleButton, that the extension class uses.
    requires java.desktop;
    // tools module
    requires core.macwidgets;
    requires core.tool;
    requires core.orbit;
    // detector module
    requires core.detection;
    // orbitx module
    requires core.uif;
    requires core.interactive;
    requires core.appframework;
    // tool license
    requires core.license;
    // driver
    requires driver.pointcloud;
    // point cloud format edl
    requires edl.framework;
    // extension
    requires ext.ind.backdrop;
    requires ext.ind.mapping;
    requires ext.ind.mobile.mapping;
    // extension publisher
    requires ext.ind.publisher;

    // === EXPORT ===

    exports module_ext_ind_clash_detection;

    // Exports the extension class and the analyze package holding the command-line clash detection
    // tool.
    exports com.torvibex.app.ext.clash_detection2;
    exports com.torvibex.app.ext.clash_detection2.control;
    exports com.torvibex.app.ext.clash_detection2.datatype;
    exports com.torvibex.app.ext.clash_detection2.analyze;
    exports com.torvibex.app.ext.clash_detection2.model;

    // resource for localization  
    provides com.torvibex.tool.resource.ResourceLoader with module_ext_ind_clash_detection.ModuleResources;

}
