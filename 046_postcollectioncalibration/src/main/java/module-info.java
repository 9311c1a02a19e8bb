/**
 * Declares the calibration module. It exports its root package and subpackages, depends on desktop
 * Java and on the core, driver, framework and mapping modules, and supplies resources through a
 * service provider.
 */
module ext.ind.post.collection.calibration {
    exports module_ext_ind_post_collection_calibration;

    exports com.torvibex.app.ext.post_collection_calibration;
    exports com.torvibex.app.ext.post_collection_calibration.apply;
    exports com.torvibex.app.ext.post_collection_calibration.control;
    exports com.torvibex.app.ext.post_collection_calibration.datatype;
    exports com.torvibex.app.ext.post_collection_calibration.function;
    exports com.torvibex.app.ext.post_collection_calibration.leverarm;
    exports com.torvibex.app.ext.post_collection_calibration.manager;
    exports com.torvibex.app.ext.post_collection_calibration.model;
    exports com.torvibex.app.ext.post_collection_calibration.overlay;

    // Provides AWT, including the java.awt.Dimension used for photo sizes in camera definitions.
    requires java.desktop;

    requires core.macwidgets;
    requires core.tool;
    requires core.orbit;
    requires core.uif;
    requires core.license;
    requires core.interactive;
    requires core.appframework;

    requires driver.photo;
    requires tool.photo;
    requires driver.pointcloud;

    requires edl.framework;
    requires ext.ind.mapping;
    requires ext.ind.mobile.mapping;

    // ---- Resources bridging ----
    provides com.torvibex.tool.resource.ResourceLoader with module_ext_ind_post_collection_calibration.ModuleResources;
}
