/**
 * Declares the WMS publishing module: it needs the core tool, license, orbit, application service,
 * WMS driver and EOS client/server modules, exports the extension, request, config and version
 * 1.1.0 operation packages, and provides a ResourceLoader.
 */
module service.wms.publishing {
    requires java.desktop;
    requires core.tool;
    requires core.toolx;
    requires core.license;
    requires core.orbit;
    requires core.appservices;
    requires driver.wms;
    requires eos.client;
    requires eos.server;

    exports module_service_wms_publishing;
    exports com.torvibex.orbitx.ogc_wms;
    exports com.torvibex.orbitx.ogc_wms.request;
    exports com.torvibex.orbitx.ogc_wms.config;
    exports com.torvibex.orbitx.ogc_wms.v1_1_0;

    provides com.torvibex.tool.resource.ResourceLoader with module_service_wms_publishing.ModuleResources;

}
