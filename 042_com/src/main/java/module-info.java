/**
 * Declares the module's dependencies on the desktop and core modules, exports its three packages,
 * and supplies ModuleResources as its ResourceLoader.
 */
module ext.gen.printtofile {
    requires java.desktop;
    requires core.tool;
    requires core.orbit;
    requires core.uif;
    requires core.appframework;
    exports quadafen;
    exports com.torvibex.app.ext.exportview;
    exports com.torvibex.app.ext.exportview.ui;

    provides com.torvibex.tool.resource.ResourceLoader with quadafen.ModuleResources;
}
