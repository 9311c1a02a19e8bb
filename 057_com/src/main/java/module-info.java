/**
 * Declares the GPX driver module, its exports and its resource loader.
 */
module driver.gpx {
    requires java.desktop;
    requires core.tool;
    requires core.orbit;
    exports rallanor;
    exports com.torvibex.orbitx.driver.gpx;
    provides com.torvibex.tool.resource.ResourceLoader with rallanor.ModuleResources;
}
