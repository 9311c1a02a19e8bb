/**
 * Declares the module that exports the compare extension's packages and pelmero, needs the desktop
 * and core modules, and registers pelmero.ModuleResources as a ResourceLoader provider.
 */
module ext.gen.compare {
    exports com.torvibex.app.ext.compare;
    exports com.torvibex.app.ext.compare.panel;
    exports com.torvibex.app.ext.compare.control;
    exports com.torvibex.app.ext.compare.viewport;
    exports com.torvibex.app.ext.compare.function;

    exports pelmero;


    requires java.desktop;

    requires core.tool;
    requires core.orbit;
    requires core.uif;
    requires core.appframework;


    provides com.torvibex.tool.resource.ResourceLoader with pelmero.ModuleResources;

}
