/**
 * Declares the geodatabase driver module; ArcObjects is required at compile time only.
 */
module driver.arcgeodatabase {
    requires java.desktop;
    requires static arcobjects;
    requires core.tool;
    requires core.orbit;

    exports jalrania;
    exports com.torvibex.orbitx.driver.arcgis.geodatabase;

    provides com.torvibex.tool.resource.ResourceLoader with jalrania.ModuleResources;
}
