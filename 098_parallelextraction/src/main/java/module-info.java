/**
 * Parallel Extraction
 */
module ext.ind.parallel.extraction {

    // JDK packages
    requires java.desktop;

    // Kernel packages
    requires core.macwidgets;
    requires core.tool;
    requires core.orbit;
    requires core.detection;
    requires core.uif;
    requires core.interactive;
    requires core.appframework;
    requires driver.pointcloud;

    // Extensions packages
    requires edl.framework;
    requires ext.ind.mapping;
    requires ext.ind.mobile.mapping;


    // Exports the package that holds the resource loader so the class named in the provides clause
    // can be reached from other modules.
    exports module_ext_ind_parallel_extraction;
    exports com.torvibex.app.ext.parallel_extraction;
    exports com.torvibex.app.ext.parallel_extraction.control;
    exports com.torvibex.app.ext.parallel_extraction.datatype;
    exports com.torvibex.app.ext.parallel_extraction.manager;
    exports com.torvibex.app.ext.parallel_extraction.model;
    exports com.torvibex.app.ext.parallel_extraction.overlay;

    // Registers ModuleResources as an implementation of ResourceLoader, which the platform's
    // ServiceLoader can find.
    provides com.torvibex.tool.resource.ResourceLoader with module_ext_ind_parallel_extraction.ModuleResources;
}
