/**
 * Declares the application module: it reads the desktop and preferences platform modules plus the
 * core, driver, tool, extension and platform modules it builds on, exports its listed application
 * packages, and offers a resource loader as a service.
 */
module app.torvibex {
    requires java.desktop;
    requires java.prefs;

    requires AppleJavaExtensions;

    requires core.appframework;
    requires core.appservices;
    requires core.imagetools;
    requires core.interactive;
    requires core.jdsa;
    requires core.license;
    requires core.orbit;
    requires core.detection;
    requires core.script;
    requires core.tool;
    requires core.toolx;
    requires core.uif;
    requires core.mapping3d;

    requires driver.standard;
    requires driver.pointcloud;
    requires driver.photo;
    requires driver.dem;
    requires driver.gltf;

    requires tool.pointcloud;

    requires ext.ind.gps.photography;
    requires ext.ind.mapping;

    // A static requirement is needed at compile time but optional at run time, so this module
    // still resolves when that extension is absent.
    requires static ext.ind.publisher2;

    requires platform.bentley;

    requires app.torvibex.tools;

    requires looks.plastic;

    exports  module_app_torvibex;

    exports com.torvibex.app.torvibex;
    exports com.torvibex.app.torvibex.application;
    exports com.torvibex.app.torvibex.legacy;
    exports com.torvibex.app.torvibex.preferencepanel;
    exports com.torvibex.app.torvibex.script;
    exports com.torvibex.app.torvibex.sidebar;
    exports com.torvibex.app.torvibex.theme;
    exports com.torvibex.app.torvibex.ui;
    exports com.torvibex.app.torvibex.util;

    // Lets the service loader find ModuleResources for any code that asks for ResourceLoader
    // implementations.
    provides com.torvibex.tool.resource.ResourceLoader with module_app_torvibex.ModuleResources;
}
