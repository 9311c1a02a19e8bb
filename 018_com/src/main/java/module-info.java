/**
 * Declares the VisionMap driver module, exports its two packages and registers
 * prironia.ModuleResources as a ResourceLoader service.
 */
module driver.visionmap {
    requires java.desktop;
    requires com.sun.jna;
    requires core.tool;
    requires core.license;
    requires core.orbit;
    requires driver.photo;
    requires driver.dem;
    exports prironia;
    exports com.torvibex.orbitx.visionmap;

    provides com.torvibex.tool.resource.ResourceLoader with prironia.ModuleResources;
}
