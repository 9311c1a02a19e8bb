/**
 * Declares the module for the license admin service and its request types. It depends on the
 * shared tool and application service modules, exports both license packages plus solvivan, and
 * registers solvivan.ModuleResources as its ResourceLoader provider.
 */
module core.admservices {
    /////////////////////////////////////
    // Requires
    /////////////////////////////////////

    requires java.desktop;
    
    requires core.tool;
    requires core.toolx;
    requires core.appservices;
    
    /////////////////////////////////////
    // Exports
    /////////////////////////////////////
    
    exports solvivan;
    exports com.torvibex.services.license2;
    exports com.torvibex.services.license2.request;
    
    /////////////////////////////////////
    // Service providers
    /////////////////////////////////////

    provides com.torvibex.tool.resource.ResourceLoader with solvivan.ModuleResources;
}
