/**
 * Declares the mapping extension module: it depends on the core tool, UI, framework, image and
 * driver modules and on ext.ind.publisher, exports its mapping packages, and registers a resource
 * loader.
 */
module ext.ind.mapping {
    requires java.desktop;

    requires core.tool;
    requires core.toolx;
    requires core.orbit;
    requires core.detection;
    requires core.uif;
    requires core.appframework;
    requires core.imagetools;

    requires driver.standard;
    requires driver.dem;
    requires driver.photo;
    requires driver.pointcloud;

    requires ext.ind.publisher;

    exports ralrevik;

    exports com.torvibex.app.ext.mapping;
    exports com.torvibex.app.ext.mapping.client;
    exports com.torvibex.app.ext.mapping.license_restrictions;
    exports com.torvibex.app.ext.mapping.logging;
    exports com.torvibex.app.ext.mapping.metadata;
    exports com.torvibex.app.ext.mapping.model;
    exports com.torvibex.app.ext.mapping.request;
    exports com.torvibex.app.ext.mapping.util;
    exports com.torvibex.app.ext.mapping.util.dem;
    exports com.torvibex.app.ext.mapping.util.pointcloud;
    exports com.torvibex.app.ext.mapping.util.template;
    exports com.torvibex.app.ext.mapping.util.underground;
    exports com.torvibex.app.ext.mapping.wizard;

    // Registers ralrevik.ModuleResources with the Java service loader, so code that loads
    // ResourceLoader services finds this module's implementation; its package is also exported
    // above.
    provides com.torvibex.tool.resource.ResourceLoader with  ralrevik.ModuleResources;
}
