/**
 * Declares the driver.kml module, its dependencies on the desktop API and the tool and orbit
 * modules, and the KML packages it exports.
 */
module driver.kml {
    requires java.desktop;
    requires core.tool;
    requires core.orbit;
    exports zenlaria;
    exports com.torvibex.orbitx.driver.kml;
    exports com.torvibex.orbitx.kml;
    exports com.torvibex.orbitx.kml.feature;
    exports com.torvibex.orbitx.kml.geometry;
    exports com.torvibex.orbitx.kml.gx;
    exports com.torvibex.orbitx.kml.schema;
    exports com.torvibex.orbitx.kml.style;
    exports com.torvibex.orbitx.kml.styleselector;
    exports com.torvibex.orbitx.kml.time;
    exports com.torvibex.orbitx.kml.view;
    // Makes zenlaria.ModuleResources discoverable through ServiceLoader as a ResourceLoader
    // implementation.
    provides com.torvibex.tool.resource.ResourceLoader with zenlaria.ModuleResources;
}
