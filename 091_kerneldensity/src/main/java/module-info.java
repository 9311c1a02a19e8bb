/**
 * Kernel density extension module descriptor.
 */
module ext.gen.kernel.density {

    /*
     * Mandatory modules
     */
    requires java.desktop;
    requires core.tool;
    requires core.orbit;
    requires core.uif;
    requires core.appframework;

    /*
     * Exported packages
     */
    exports com.torvibex.app.ext.kerneldensity;

    // Package holding ModuleResources, which this module registers below as its ResourceLoader
    // service implementation.
    exports module_ext_gen_kernel_density;

    /*
     * Resource loader
     */
    provides com.torvibex.tool.resource.ResourceLoader with module_ext_gen_kernel_density.ModuleResources;

}
