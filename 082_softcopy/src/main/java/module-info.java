/**
 * Declares the softcopy extension module: it exports its resource package and the softcopy
 * packages, depends on the desktop, core, driver and mapping modules, and registers its resource
 * loader.
 */
module ext.ind.softcopy {
    exports module_ext_ind_softcopy;

    exports com.torvibex.app.ext.softcopy;
    exports com.torvibex.app.ext.softcopy.control;
    exports com.torvibex.app.ext.softcopy.manager;
    exports com.torvibex.app.ext.softcopy.model;
    exports com.torvibex.app.ext.softcopy.overlay;

    requires java.desktop;

    requires core.tool;
    requires core.license;
    requires core.orbit;
    requires core.uif;

    requires core.appframework;

    requires driver.pointcloud;
    requires driver.photo;
    requires driver.dem;

    requires edl.framework;
    requires ext.ind.mapping;
    requires ext.ind.mobile.mapping;

    // Registers ModuleResources as a ResourceLoader service.
    provides com.torvibex.tool.resource.ResourceLoader with module_ext_ind_softcopy.ModuleResources;
}
