/**
 * Declares the driver.collada module, exports two packages and provides a ResourceLoader.
 */
module driver.collada {
    requires java.desktop;
    requires core.tool;
    requires core.orbit;
    exports com.torvibex.orbitx.driver.collada;
    exports cyvalin;
    provides com.torvibex.tool.resource.ResourceLoader with cyvalin.ModuleResources;

}
