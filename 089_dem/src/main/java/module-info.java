/**
 * Declares the DEM driver module: it exports its entry, datatype and stream packages, needs
 * java.desktop for AWT geometry, and registers a resource loader service.
 */
module driver.dem {
    exports module_driver_dem;

    exports com.torvibex.orbitx.dem.datatype;
    exports com.torvibex.orbitx.dem.stream;

    //**************************
    // Dependencies of the Java module system

    requires java.desktop;
    requires core.tool;
    requires core.license;
    requires core.orbit;
    requires driver.standard;

    // ***********************
    // Service Loader declarations

    provides com.torvibex.tool.resource.ResourceLoader with module_driver_dem.ModuleResources;
}
