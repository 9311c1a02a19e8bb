/**
 * Declares the tracker module's platform and framework dependencies, its exported packages and its
 * resource-loader service.
 */
module ext.gen.tracker {
    requires java.desktop;

    requires core.tool;
    requires core.orbit;
    requires core.uif;

    requires core.appframework;

    exports module_ext_gen_tracker;
    exports com.torvibex.app.ext.tracker;

    // ServiceLoader lookups of ResourceLoader will find ModuleResources through this clause.
    provides com.torvibex.tool.resource.ResourceLoader with module_ext_gen_tracker.ModuleResources;
}
