/**
 * Declares the module packaging the FME-based drivers, with their core dependencies, exported
 * packages and one service provider.
 */
module driver.fme {
    requires java.desktop;
    // Static makes fmeobjects required at compile time but optional at run time.
    requires static fmeobjects;

    // standard module dependencies
    requires core.tool;
    requires core.orbit;

    exports ixnenia;
    exports com.torvibex.orbitx.driver.fme.acad;
    exports com.torvibex.orbitx.driver.fme.common;
    exports com.torvibex.orbitx.driver.fme.generic;

    provides com.torvibex.tool.resource.ResourceLoader with ixnenia.ModuleResources;

}
