/**
 * Declares the image tools module, its dependencies, its exported packages and the resource loader
 * it supplies.
 */
module core.imagetools {
    requires java.desktop;
    requires core.tool;
    requires core.license;
    requires core.orbit;
    requires driver.standard;

    exports obdalia;

    exports com.torvibex.app.orbit.oid;
    exports com.torvibex.app.util.folder;
    exports com.torvibex.app.util.imageconvertor;

    provides com.torvibex.tool.resource.ResourceLoader with obdalia.ModuleResources;
}
