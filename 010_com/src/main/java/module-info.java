/**
 * Declares the ghost cleaning extension module: the platform and driver modules it depends on, the
 * packages it exports, and the resource loader service it provides.
 */
module ext.ind.ghost.cleaning {
    requires java.desktop;
    requires core.tool;
    requires core.orbit;
    requires core.detection;
    requires core.uif;
    requires core.interactive;
    requires core.appframework;
    requires driver.photo;
    requires driver.pointcloud;
    requires ext.ind.feature.detection;

    exports torrotro;
    exports com.torvibex.app.ext.ghost_cleaning;
    exports com.torvibex.app.ext.ghost_cleaning.analyze;
    exports com.torvibex.app.ext.ghost_cleaning.control;
    exports com.torvibex.app.ext.ghost_cleaning.datatype;
    exports com.torvibex.app.ext.ghost_cleaning.model;
    exports com.torvibex.app.ext.ghost_cleaning.prepare;
    exports com.torvibex.app.ext.ghost_cleaning.tab;

    // Registers ModuleResources as a ResourceLoader implementation, so ServiceLoader lookups of
    // that interface can find it.
    provides com.torvibex.tool.resource.ResourceLoader with
            torrotro.ModuleResources;
}
