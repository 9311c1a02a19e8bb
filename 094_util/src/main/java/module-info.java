/**
 * Declares the geocode module, exporting its API and util packages, requiring desktop, core and
 * eos modules, and registering a ResourceLoader service provider.
 */
module service.geocode {
    exports module_service_geocode;
    exports com.torvibex.orbitx.geocode;
    exports com.torvibex.orbitx.geocode.model;
    exports com.torvibex.orbitx.geocode.publics;
    exports com.torvibex.orbitx.geocode.request;
    exports com.torvibex.orbitx.geocode.standard;
    exports com.torvibex.orbitx.geocode.util;
    requires java.desktop;
    requires core.tool;
    requires core.orbit;
    requires eos.client;
    requires eos.server;
    // ServiceLoader lookups for ResourceLoader find ModuleResources through this clause.
    provides com.torvibex.tool.resource.ResourceLoader with module_service_geocode.ModuleResources;
}
