/**
 * Declares the module, the two packages it exports and the resource loader it provides.
 */
module core.mapping3d.sdk {
    requires core.tool;
    requires java.desktop;
    exports module_core_mapping3d_sdk;
    exports dalratra.mapping3d.sdk.viewer;

    provides com.torvibex.tool.resource.ResourceLoader with module_core_mapping3d_sdk.ModuleResources;
}
