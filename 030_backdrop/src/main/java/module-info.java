/**
 * Declares the backdrop module, which needs the desktop, core tool, orbit, UI,
 * application-framework, photo-driver and photo-locator modules and exports its own packages for
 * use by other modules.
 */
module ext.ind.backdrop {
    requires java.desktop;
    requires core.tool;
    requires core.toolx;
    requires core.orbit;
    requires core.uif;
    requires core.appframework;
    requires driver.photo;
    requires ext.ind.photolocator;
    exports module_ext_ind_backdrop;
    exports com.torvibex.app.ext.backdrop;
    exports com.torvibex.app.ext.backdrop.components;
    exports com.torvibex.app.ext.backdrop.layer;
    exports com.torvibex.app.ext.backdrop.photolocator;
    exports com.torvibex.app.ext.backdrop.publics;
    // Registers ModuleResources as a ResourceLoader service provider, so ServiceLoader lookups of
    // that service can find this module's resources.
    provides com.torvibex.tool.resource.ResourceLoader with module_ext_ind_backdrop.ModuleResources;
}
