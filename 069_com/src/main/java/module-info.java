/**
 * The main module of the Rails extension module.
 */
module ext.ind.rails {

    // Needed for the AWT types these packages use, such as Graphics2D.
    requires java.desktop;

    ////////////////////////////
    // REQUIREMENTS ON TORVIBEX-CORE

    requires core.appframework;
    requires core.orbit;
    requires core.detection;
    requires core.tool;
    requires core.uif;
    requires core.interactive;
    requires core.license;

    ////////////////////////////
    // REQUIREMENTS ON TORVIBEX-PLUGINS

    requires driver.pointcloud;
    // Plugin modules beyond the core; they must be on the module path for this module to resolve.
    requires edl.framework;
    requires ext.ind.mapping;
    requires ext.ind.mobile.mapping;

    ////////////////////////////
    // Exported packages

    exports norlalor;
    // Only these packages are visible to other modules.
    exports com.torvibex.app.ext.rails;
    exports com.torvibex.app.ext.rails.analyze;
    exports com.torvibex.app.ext.rails.control;
    exports com.torvibex.app.ext.rails.datatype;
    exports com.torvibex.app.ext.rails.model;

    ////////////////////////////
    // Provides for resources loader

    provides com.torvibex.tool.resource.ResourceLoader with norlalor.ModuleResources;

}
