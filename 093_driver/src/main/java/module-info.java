/**
 * Declares the standard driver module, which depends on the desktop and core tool and orbit
 * modules and exports one package for each file format driver.
 */
module driver.standard {
    requires java.desktop;
    requires core.tool;
    requires core.toolx;
    requires core.orbit;

    exports module_driver_standard;
    exports com.torvibex.orbitx.driver.csv;
    exports com.torvibex.orbitx.driver.dxfwriter;
    exports com.torvibex.orbitx.driver.geoimage;
    exports com.torvibex.orbitx.driver.obj;
    exports com.torvibex.orbitx.driver.ocr;
    exports com.torvibex.orbitx.driver.ovf;
    exports com.torvibex.orbitx.driver.ovft;
    exports com.torvibex.orbitx.driver.ovt;
    exports com.torvibex.orbitx.driver.oxf;
    exports com.torvibex.orbitx.driver.ply;
    exports com.torvibex.orbitx.driver.shape;
    exports com.torvibex.orbitx.driver.shp;
    exports com.torvibex.orbitx.driver.stl;

    // The module's ResourceLoader implementation is made available through the service loader.
    provides com.torvibex.tool.resource.ResourceLoader with module_driver_standard.ModuleResources;
}
