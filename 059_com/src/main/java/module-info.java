/**
 * Declares the inventory suite module. It reads the desktop and SQL platform modules along with
 * core, driver, framework, client, server and other extension modules. It exports its resource
 * package and its inventory_suite packages, and supplies ModuleResources as a ResourceLoader
 * service.
 */
module ext.ind.inventory.suite {
    // java.desktop supplies Swing, which the wizards use for their JComponent views.
    requires java.desktop;
    requires java.sql;
    
    requires core.appframework;
    requires core.appservices;
    requires driver.spatial.sql;
    requires driver.photo;
    requires edl.framework;
    requires core.orbit;
    requires core.detection;
    requires core.tool;
    requires core.toolx;
    requires core.license;
    requires core.uif;
    requires eos.client;
	requires eos.server;
	requires ext.gen.bi.report;
	requires ext.ind.photolocator;
	requires ext.ind.mobile.mapping;
	requires ext.ind.mapping;
	requires ext.ind.gps.photography;
	
    exports module_ext_ind_inventory_suite;
    
    exports com.torvibex.app.ext.inventory_suite;
    exports com.torvibex.app.ext.inventory_suite.client;
    exports com.torvibex.app.ext.inventory_suite.file_formats;
    exports com.torvibex.app.ext.inventory_suite.integration;
    exports com.torvibex.app.ext.inventory_suite.mamt;
    exports com.torvibex.app.ext.inventory_suite.model;
    exports com.torvibex.app.ext.inventory_suite.overlay;
    exports com.torvibex.app.ext.inventory_suite.panels;
    exports com.torvibex.app.ext.inventory_suite.photo;
    exports com.torvibex.app.ext.inventory_suite.project;
    exports com.torvibex.app.ext.inventory_suite.publics;
    exports com.torvibex.app.ext.inventory_suite.server;
    exports com.torvibex.app.ext.inventory_suite.stappen;
    exports com.torvibex.app.ext.inventory_suite.thema;
    exports com.torvibex.app.ext.inventory_suite.verify;

    // Registers ModuleResources so that a ServiceLoader lookup for ResourceLoader can find this
    // module's resources.
    provides com.torvibex.tool.resource.ResourceLoader with module_ext_ind_inventory_suite.ModuleResources;
}
