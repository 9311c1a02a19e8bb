/**
 * Declares the ContextShare extension module. It needs the desktop API and the core tool, orbit,
 * UI, application framework and mapping3d modules, exports its packages, and provides a
 * ResourceLoader through cydavo.ModuleResources.
 */
module ext.gen.contextshare {
    requires java.desktop;
    requires core.tool;
    requires core.orbit;
    requires core.uif;
    requires core.appframework;
    requires core.mapping3d;
    exports cydavo;
    exports com.torvibex.app.ext.contextshare;
    exports com.torvibex.app.ext.contextshare.control;
    exports com.torvibex.app.ext.contextshare.model;
    exports com.torvibex.app.ext.contextshare.tab;
    provides com.torvibex.tool.resource.ResourceLoader with cydavo.ModuleResources;
}
