/**
 * Declares the search-location module, which needs the Swing/AWT desktop module and the core
 * framework modules, exports its packages and supplies a ResourceLoader service.
 */
module ext.ind.search.location {
    requires java.desktop;
    requires core.tool;
    requires core.orbit;
    requires core.uif;
    requires core.appframework;
    requires edl.framework;
    exports garverio;
    exports com.torvibex.app.ext.search_location;
    exports com.torvibex.app.ext.search_location.components;
    exports com.torvibex.app.ext.search_location.model;
    exports com.torvibex.app.ext.search_location.overlay;
    exports com.torvibex.app.ext.search_location.types;
    // Registers ModuleResources so that ServiceLoader lookups of ResourceLoader find it in this
    // module.
    provides com.torvibex.tool.resource.ResourceLoader with garverio.ModuleResources;
}
