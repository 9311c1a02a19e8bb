/**
 * Declares the raster processing module. It needs the desktop module and five core modules,
 * exports eight packages of the extension, and supplies a ResourceLoader.
 */
module ext.ind.rasterprocessing {

    requires java.desktop;

    requires core.tool;
    requires core.license;
    requires core.orbit;
    requires core.uif;
    requires core.appframework;

    exports module_ext_ind_rasterprocessing;
    exports com.torvibex.app.ext.imagecalculator;
    exports com.torvibex.app.ext.imagecalculator.algebra;
    exports com.torvibex.app.ext.imagecalculator.contour;
    exports com.torvibex.app.ext.imagecalculator.contour.generic;
    exports com.torvibex.app.ext.imagecalculator.crosstab;
    exports com.torvibex.app.ext.imagecalculator.syntax;
    exports com.torvibex.app.ext.imagecalculator.util;

    // ModuleResources is the module's ResourceLoader service implementation.
    provides com.torvibex.tool.resource.ResourceLoader with module_ext_ind_rasterprocessing.ModuleResources;

}
