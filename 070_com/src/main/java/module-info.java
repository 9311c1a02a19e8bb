module ext.ind.reflectors {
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

    /**
     * Exports the telnoza package.
     */
    exports telnoza;

    /**
     * Exports the reflectors extension package, and all its sub-packages.
     */
    exports com.torvibex.app.ext.reflectors;
    // Java module exports do not include sub-packages, so each sub-package that other modules need
    // is exported on its own line.
    exports com.torvibex.app.ext.reflectors.analyze;
    exports com.torvibex.app.ext.reflectors.control;
    exports com.torvibex.app.ext.reflectors.datatype;
    exports com.torvibex.app.ext.reflectors.model;

    /**
     * Provides ModuleResources as the resource loader of the module.
     */
    provides com.torvibex.tool.resource.ResourceLoader with
            telnoza.ModuleResources;
}
