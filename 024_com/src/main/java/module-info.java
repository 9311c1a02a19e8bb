/**
 * Declares the mask creator module, which needs the desktop API, the core modules and both mapping
 * extensions, exports its packages, and supplies a `ResourceLoader` through
 * `lanveren.ModuleResources`.
 */
module ext.ind.mask.creator {
    requires java.desktop;

    requires core.tool;
    requires core.license;
    requires core.orbit;
    requires core.detection;

    requires core.uif;
    requires core.appframework;
    requires core.interactive;

    requires ext.ind.mapping;
    requires ext.ind.mobile.mapping;

    exports lanveren;
    exports com.torvibex.app.ext.maskcreator;
    exports com.torvibex.app.ext.maskcreator.control;
    exports com.torvibex.app.ext.maskcreator.manager;
    exports com.torvibex.app.ext.maskcreator.model;

    provides com.torvibex.tool.resource.ResourceLoader with lanveren.ModuleResources;
}
