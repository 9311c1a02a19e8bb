/**
 * Declares the volume module, which reads the desktop API, the core and point-cloud modules and
 * the contour-lines extension, exports its packages, and offers a resource loader as a service.
 */
module ext.ind.volume {

    requires java.desktop;

    requires core.tool;
    requires core.orbit;
    requires core.detection;
    requires core.uif;
    requires core.interactive;
    requires core.appframework;
    requires core.report;
    requires driver.pointcloud;

    requires ext.ind.contour.lines;

    exports module_ext_ind_volume;
    exports com.torvibex.app.ext.volume;
    exports com.torvibex.app.ext.volume.analyze;
    exports com.torvibex.app.ext.volume.control;
    exports com.torvibex.app.ext.volume.datatype;
    exports com.torvibex.app.ext.volume.manager;
    exports com.torvibex.app.ext.volume.model;

    // Code that looks up ResourceLoader through ServiceLoader finds ModuleResources, which must
    // implement that interface and have a public no-argument constructor or a public static
    // provider method.
    provides com.torvibex.tool.resource.ResourceLoader
            with module_ext_ind_volume.ModuleResources;

}
