/**
 * Declares the module that builds on the first photolocator module and the core framework modules,
 * exports its packages and provides a resource loader service.
 */
module ext.ind.photolocatorb {
    requires java.desktop;
    requires core.tool;
    requires core.toolx;
    requires core.orbit;
    requires core.uif;
    requires core.appframework;
    requires edl.framework;
    requires ext.ind.photolocator;
    exports module_ext_ind_photolocatorb;
    exports com.torvibex.app.ext.photolocator2;
    exports com.torvibex.app.ext.photolocator2.function;
    exports com.torvibex.app.ext.photolocator2.mapping;
    provides com.torvibex.tool.resource.ResourceLoader
            with module_ext_ind_photolocatorb.ModuleResources;
}
