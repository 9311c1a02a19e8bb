/**
 * Declares the framework module, which needs the desktop toolkit and three core modules, provides
 * a resource loader and exports three packages.
 */
module core.appframework {

    requires java.desktop;
    requires core.tool;
    requires core.orbit;
    requires core.uif;

    // Registered so that ServiceLoader lookups of ResourceLoader also return ModuleResources.
    provides com.torvibex.tool.resource.ResourceLoader with module_core_appframework.ModuleResources;

    exports module_core_appframework;
    exports com.torvibex.app.framework;
    exports com.torvibex.app.framework.workspace;

}
