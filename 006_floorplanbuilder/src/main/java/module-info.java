/**
 * Declares the floorplan builder module: it depends on the desktop and core modules, exports its
 * two packages and supplies ModuleResources as its ResourceLoader service.
 */
module ext.ind.floorplan.builder {

    requires java.desktop;
    requires core.tool;
    requires core.toolx;
    requires core.license;
    requires core.orbit;
    requires core.uif;
    requires core.interactive;
    requires core.appframework;

    exports module_ext_ind_floorplan_builder;
    exports com.torvibex.app.ext.floorplan_builder;

    provides com.torvibex.tool.resource.ResourceLoader with module_ext_ind_floorplan_builder.ModuleResources;

}
