/**
 * Declares the delivery module: the platform modules and the consolidation, mapping, mobile
 * mapping and publisher extensions it requires, the delivery packages and ralbenia that it
 * exports, and ralbenia.ModuleResources as its ResourceLoader provider.
 */
module ext.ind.delivery {
    requires java.desktop;
    requires core.tool;
    requires core.toolx;
    requires core.license;
    requires core.orbit;
    requires core.uif;
    requires core.interactive;
    requires driver.pointcloud;
    requires core.appframework;
    requires ext.ind.consolidation;
    requires ext.ind.mapping;
    requires ext.ind.mobile.mapping;
    requires ext.ind.publisher;

    exports ralbenia;
    exports com.torvibex.app.ext.delivery;
    exports com.torvibex.app.ext.delivery.control;
    exports com.torvibex.app.ext.delivery.datatype;
    exports com.torvibex.app.ext.delivery.manager;
    exports com.torvibex.app.ext.delivery.model;
    exports com.torvibex.app.ext.delivery.overlay;
    exports com.torvibex.app.ext.delivery.process;
    exports com.torvibex.app.ext.delivery.publics;

    // ServiceLoader lookups of ResourceLoader find this provider through this declaration.
    provides com.torvibex.tool.resource.ResourceLoader with ralbenia.ModuleResources;
}
