/**
 * Declares the module holding the construction, edit, fence, path3D, support and util packages,
 * together with the module_core_interactive package. It needs java.desktop for the AWT and Java2D
 * types used in drawing, and it depends on the project's tool, orbit, detection, uif and
 * appframework modules and three driver modules. Each listed package is exported so other modules
 * can compile against it. It also registers a ResourceLoader implementation as a service.
 */
module core.interactive {
    // Supplies java.awt types such as Graphics2D and AffineTransform, which the construction
    // renderer draws with.
    requires java.desktop;
    requires core.tool;
    requires core.orbit;
    requires core.detection;
    requires core.uif;
    requires core.appframework;
    requires driver.standard;
    requires driver.pointcloud;
    requires driver.photo;
    // Exports the package holding ModuleResources, the class named in the provides clause below.
    exports module_core_interactive;
    // Only exported packages are readable by other modules; a package left off this list stays
    // internal to the module.
    exports com.torvibex.orbitx.interactive.construction;
    exports com.torvibex.orbitx.interactive.construction.function;
    exports com.torvibex.orbitx.interactive.construction.preference;
    exports com.torvibex.orbitx.interactive.construction.util;
    exports com.torvibex.orbitx.interactive.edit.function;
    exports com.torvibex.orbitx.interactive.edit.function.object;
    exports com.torvibex.orbitx.interactive.edit.function.point;
    exports com.torvibex.orbitx.interactive.fence;
    exports com.torvibex.orbitx.interactive.fence.function;
    exports com.torvibex.orbitx.interactive.fence.preference;
    exports com.torvibex.orbitx.interactive.path3D;
    exports com.torvibex.orbitx.interactive.path3D.areas;
    exports com.torvibex.orbitx.interactive.path3D.draw;
    exports com.torvibex.orbitx.interactive.path3D.fence;
    exports com.torvibex.orbitx.interactive.path3D.lines;
    exports com.torvibex.orbitx.interactive.path3D.model;
    exports com.torvibex.orbitx.interactive.path3D.overlay;
    exports com.torvibex.orbitx.interactive.path3D.path;
    exports com.torvibex.orbitx.interactive.path3D.pointcloud;
    exports com.torvibex.orbitx.interactive.path3D.points;
    exports com.torvibex.orbitx.interactive.path3D.publics;
    exports com.torvibex.orbitx.interactive.path3D.range;
    exports com.torvibex.orbitx.interactive.path3D.selected;
    exports com.torvibex.orbitx.interactive.path3D.shapes;
    exports com.torvibex.orbitx.interactive.path3D.test;
    exports com.torvibex.orbitx.interactive.support.object;
    exports com.torvibex.orbitx.interactive.support.object.parallel;
    exports com.torvibex.orbitx.interactive.support.object.square;
    exports com.torvibex.orbitx.interactive.support.object.undo;
    exports com.torvibex.orbitx.interactive.support.part.add;
    exports com.torvibex.orbitx.interactive.support.point;
    exports com.torvibex.orbitx.interactive.support.point.add;
    exports com.torvibex.orbitx.interactive.support.point.connect;
    exports com.torvibex.orbitx.interactive.support.point.cut;
    exports com.torvibex.orbitx.interactive.support.point.move;
    exports com.torvibex.orbitx.interactive.support.point.remove;
    exports com.torvibex.orbitx.interactive.support.render;
    exports com.torvibex.orbitx.interactive.support.segment;
    exports com.torvibex.orbitx.interactive.support.segment.duplicate;
    exports com.torvibex.orbitx.interactive.support.segment.parallel;
    exports com.torvibex.orbitx.interactive.support.segment.remove;
    exports com.torvibex.orbitx.interactive.support.snap;
    exports com.torvibex.orbitx.interactive.util;
    // Registers ModuleResources as a ResourceLoader service so ServiceLoader lookups can create
    // it. The class needs a public no-argument constructor or a public static provider method.
    provides com.torvibex.tool.resource.ResourceLoader with module_core_interactive.ModuleResources;
}
