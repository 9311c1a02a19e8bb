/**
 * Declares the module ext.ind.catalog2: the modules it reads, the packages other modules may use,
 * and the ResourceLoader service it supplies.
 */
module ext.ind.catalog2 {
    // Needed for Swing types such as JCheckBox, which the catalog classes use.
    requires java.desktop;
    requires core.tool;
    requires core.toolx;
    requires core.license;
    requires core.orbit;
    requires core.uif;
    requires core.appframework;
    requires core.mapping3d;
    requires driver.photo;
    requires driver.pointcloud;
    requires driver.gltf;
    requires ext.ind.consolidation;
    requires ext.ind.delivery;
    requires ext.ind.delivery2;
    requires ext.ind.mapping;
    requires ext.ind.mobile.mapping;
    requires ext.ind.publisher;
    requires ext.ind.trajectory;

    exports brilarel;
    exports com.torvibex.app.ext.catalog2;
    exports com.torvibex.app.ext.catalog2.component;
    exports com.torvibex.app.ext.catalog2.control;
    exports com.torvibex.app.ext.catalog2.mapping.model;
    exports com.torvibex.app.ext.catalog2.mapping.server;
    exports com.torvibex.app.ext.catalog2.model;
    exports com.torvibex.app.ext.catalog2.overlay;
    exports com.torvibex.app.ext.catalog2.process;
    exports com.torvibex.app.ext.catalog2.request;
    exports com.torvibex.app.ext.catalog2.resources.model;
    exports com.torvibex.app.ext.catalog2.resources.server;

    // Registers brilarel.ModuleResources so that a ServiceLoader lookup of ResourceLoader finds
    // it. The class must be public and offer either a public no-argument constructor or a public
    // static provider() method.
    provides com.torvibex.tool.resource.ResourceLoader with brilarel.ModuleResources;
}
