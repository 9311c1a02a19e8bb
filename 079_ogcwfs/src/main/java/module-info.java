/**
 * Declares the module that exports the WFS service, configuration and request packages, depends on
 * the core, license, server and WMS driver modules, and registers a resource loader.
 */
module service.wfs.publishing
{
    requires java.desktop;
    requires core.tool;
    requires core.toolx;
    requires core.license;
    requires core.orbit;
    requires core.appservices;
    requires driver.wms;
    requires eos.server;

    exports module_service_wfs_publishing;
    exports com.torvibex.orbitx.ogc_wfs;
    exports com.torvibex.orbitx.ogc_wfs.config;
    exports com.torvibex.orbitx.ogc_wfs.request;

    provides com.torvibex.tool.resource.ResourceLoader with module_service_wfs_publishing.ModuleResources;
}
