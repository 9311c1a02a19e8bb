/**
 * Declares the module: it reads the desktop, tool, orbit and standard-driver modules, exports the
 * OGC driver package with model, request and orbit packages for WFS, WMS, WMTS and related
 * services, and offers one ResourceLoader service implementation.
 */
module driver.wms {
    requires java.desktop;
    requires core.tool;
    requires core.toolx;
    requires core.orbit;
    requires driver.standard;

    exports brimetia;
    exports com.torvibex.orbitx.driver.ogc;
    exports com.torvibex.plugin.gml.model;
    exports com.torvibex.plugin.ogc.model;
    exports com.torvibex.plugin.ogc.request;
    exports com.torvibex.plugin.schema.model;
    exports com.torvibex.plugin.tms.model;
    exports com.torvibex.plugin.tms.service;
    exports com.torvibex.plugin.wfs.model;
    exports com.torvibex.plugin.wfs.orbit;
    exports com.torvibex.plugin.wfs.request;
    exports com.torvibex.plugin.wms.model;
    exports com.torvibex.plugin.wms.orbit;
    exports com.torvibex.plugin.wms.request;
    exports com.torvibex.plugin.wmts.model;
    exports com.torvibex.plugin.wmts.orbit;
    exports com.torvibex.plugin.wmts.request;
    exports com.torvibex.plugin.wsc.model;
    exports com.torvibex.plugin.wsc.util;

    // A ServiceLoader lookup of ResourceLoader will include brimetia.ModuleResources from this
    // module.
    provides com.torvibex.tool.resource.ResourceLoader with brimetia.ModuleResources;
}
