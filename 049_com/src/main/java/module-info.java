/**
 * Declares the asset inventory extension module. It requires the Java desktop and SQL modules,
 * core framework, driver, orbit and tool modules, and several other ind extensions. It exports
 * belmero and every listed asset_inventory package so their public types are reachable from other
 * modules, and registers belmero.ModuleResources as a ResourceLoader service provider.
 */
module ext.ind.asset.inventory {
    // -- Java dependency
    requires java.desktop;
    requires java.sql;

    // CoreRequirements
    requires core.appframework;
    requires core.appservices;

    // Drivers
    requires driver.spatial.sql;
    requires driver.photo;
    requires driver.pointcloud;

    // EDL
    requires edl.framework;

    // Core
    requires core.orbit;
    requires core.detection;
    requires core.tool;
    requires core.toolx;
    requires core.license;
    requires core.uif;

    // Add ind extensions
    requires ext.ind.photolocator;
    requires ext.ind.mobile.mapping;
    requires ext.ind.mapping;
    requires ext.ind.inventory.suite;
    requires ext.ind.gps.photography;

    // Add "ind" tools
    requires ext.ind.catalog;

    requires ext.ind.delivery;
    requires ext.ind.delivery2;

    exports belmero;

    // -- Source
    exports com.torvibex.app.ext.asset_inventory;
    // Makes ContainerDocumentViewer, DocumentViewer, LinkDocuments and PopupDocumentTable public
    // to other modules.
    exports com.torvibex.app.ext.asset_inventory.document;
    exports com.torvibex.app.ext.asset_inventory.listeners;
    exports com.torvibex.app.ext.asset_inventory.manager;
    exports com.torvibex.app.ext.asset_inventory.model;
    exports com.torvibex.app.ext.asset_inventory.overlays;
    exports com.torvibex.app.ext.asset_inventory.photo;
    exports com.torvibex.app.ext.asset_inventory.point_cloud;
    exports com.torvibex.app.ext.asset_inventory.steps;
    // Holds DocumentPanel, which PopupDocumentTable drives.
    exports com.torvibex.app.ext.asset_inventory.tab;
    exports com.torvibex.app.ext.asset_inventory.table_model;
    exports com.torvibex.app.ext.asset_inventory.valuelist;
    exports com.torvibex.app.ext.asset_inventory.wizards;

    // Allows extension loader to load resource from a service
    provides com.torvibex.tool.resource.ResourceLoader with belmero.ModuleResources;
}
