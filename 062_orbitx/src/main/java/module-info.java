/**
 * Declares the module exporting the 3D tiles, glTF, I3S and city model packages, with its core and
 * driver dependencies, and provides ModuleResources as its ResourceLoader service.
 */
module driver.gltf {
    requires java.desktop;
    requires com.sun.jna;

    requires core.tool;
    requires core.orbit;
    requires driver.standard;
    requires driver.pointcloud;

    exports module_driver_gltf;
    exports com.torvibex.orbitx.c3dtiles;
    exports com.torvibex.orbitx.c3dtiles.tools;
    exports com.torvibex.orbitx.c3dtiles.util;
    exports com.torvibex.orbitx.citymodel;
    exports com.torvibex.orbitx.gltf;
    exports com.torvibex.orbitx.i3s;

    provides com.torvibex.tool.resource.ResourceLoader with module_driver_gltf.ModuleResources;
}
