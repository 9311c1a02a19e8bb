/**
 * Declares the extension module. It requires the desktop toolkit and the application's core and
 * platform modules, exports its packages, and registers ModuleResources as its ResourceLoader.
 */
module ext.gen.cloud3dm {
    requires java.desktop;
    requires core.tool;
    requires core.orbit;
    requires core.uif;
    requires core.appframework;
    requires core.mapping3d;
    requires platform.bentley;

    exports module_ext_gen_cloud3dm;
    exports com.torvibex.app.ext.cloud3dm;
    exports com.torvibex.app.ext.cloud3dm.control;
    exports com.torvibex.app.ext.cloud3dm.model;
    exports com.torvibex.app.ext.cloud3dm.symbols;
    exports com.torvibex.app.ext.cloud3dm.tab;

    provides com.torvibex.tool.resource.ResourceLoader with module_ext_gen_cloud3dm.ModuleResources;
}
