/**
 * Declares the module that exports the template extraction packages, requires the desktop, core,
 * driver and framework modules it builds on, and offers ModuleResources as a ResourceLoader
 * service.
 */
module ext.ind.template.extraction {
    exports module_ext_ind_template_extraction;
    exports com.torvibex.app.ext.template_extraction;
    exports com.torvibex.app.ext.template_extraction.control;
    exports com.torvibex.app.ext.template_extraction.datatype;
    exports com.torvibex.app.ext.template_extraction.extract;
    exports com.torvibex.app.ext.template_extraction.model;

    requires java.desktop;
    requires core.tool;
    requires core.orbit;
    requires core.detection;
    requires core.uif;
    requires core.appframework;
    requires core.interactive;
    requires driver.photo;
    requires driver.pointcloud;
    requires edl.framework;


    // ServiceLoader finds this provider, so ModuleResources needs a public no-argument constructor
    // or a public static provider method.
    provides com.torvibex.tool.resource.ResourceLoader with module_ext_ind_template_extraction.ModuleResources;
}
