/**
 * Declares the module of the extension: it reads the desktop, framework, detection, tool, driver
 * and mapping modules it builds on, and exports its packages to other modules.
 */
module ext.ind.cc.insight
{
    requires java.desktop;
    requires core.appframework;
    requires core.orbit;
    requires core.detection;
    requires core.tool;
    requires core.uif;
    requires core.interactive;
    requires core.license;
    requires driver.pointcloud;
    requires driver.photo;
    requires edl.framework;
    requires ext.ind.mapping;
    requires ext.ind.mobile.mapping;

    exports module_ext_ind_cc_insight;

    exports com.torvibex.app.ext.cc_insight;
    exports com.torvibex.app.ext.cc_insight.analyze;
    exports com.torvibex.app.ext.cc_insight.control;
    exports com.torvibex.app.ext.cc_insight.datatype;
    exports com.torvibex.app.ext.cc_insight.model;

    // Makes ModuleResources findable through ServiceLoader as an implementation of ResourceLoader.
    provides com.torvibex.tool.resource.ResourceLoader with module_ext_ind_cc_insight.ModuleResources;
}
