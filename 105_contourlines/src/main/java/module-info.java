/**
 * Declares the contour-lines module: the platform, tool, orbit, UI, framework, point-cloud and
 * publisher modules it reads, and the packages it exports.
 */
module ext.ind.contour.lines {
    requires java.desktop;
    requires core.tool;
    requires core.toolx;
    requires core.license;
    requires core.orbit;
    requires core.uif;
    requires core.interactive;
    requires core.appframework;
    requires driver.pointcloud;
    requires ext.ind.publisher;
    exports module_ext_ind_contour_lines;
    exports com.torvibex.app.ext.contour_lines;
    exports com.torvibex.app.ext.contour_lines.contour;
    exports com.torvibex.app.ext.contour_lines.control;
    exports com.torvibex.app.ext.contour_lines.datatype;
    exports com.torvibex.app.ext.contour_lines.legend;
    exports com.torvibex.app.ext.contour_lines.model;
    exports com.torvibex.app.ext.contour_lines.tin;
    // Registers ModuleResources as this module's ResourceLoader service for ServiceLoader lookup.
    provides com.torvibex.tool.resource.ResourceLoader with
            module_ext_ind_contour_lines.ModuleResources;
}
