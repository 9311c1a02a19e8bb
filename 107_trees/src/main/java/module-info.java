/**
 * Declares the trees extension module, the modules it depends on, the packages it exports, and
 * ModuleResources as its ResourceLoader service provider.
 */
module ext.ind.trees {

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

    /** --- exported packages --- */
    exports module_ext_ind_trees;
    // Exporting these packages lets other modules reach the extension class, the control panel and
    // the analysis, data type and model types.
    exports com.torvibex.app.ext.trees;
    exports com.torvibex.app.ext.trees.analyze;
    exports com.torvibex.app.ext.trees.control;
    exports com.torvibex.app.ext.trees.datatype;
    exports com.torvibex.app.ext.trees.model;

    /** --- providers --- */
    provides com.torvibex.tool.resource.ResourceLoader with module_ext_ind_trees.ModuleResources;
}
