/**
 * Declares the GIS extension module, which depends on desktop, tool, orbit, UI, application
 * framework and EDL modules, and exports its packages.
 */
module ext.gen.gis {
    requires java.desktop;

    requires core.tool;
    requires core.orbit;
    requires core.uif;
    requires core.appframework;

    requires edl.framework;

    exports module_ext_gen_gis;
    exports com.torvibex.app.ext.gis;
    exports com.torvibex.app.ext.gis.client;
    exports com.torvibex.app.ext.gis.publics;

    // Registers ModuleResources as a ResourceLoader service provider, so ServiceLoader lookups for
    // ResourceLoader can find it.
    provides com.torvibex.tool.resource.ResourceLoader with module_ext_gen_gis.ModuleResources;

}
