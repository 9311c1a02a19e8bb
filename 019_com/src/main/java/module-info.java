/**
 * The JPMS module declaration for the tool plugin
 */
module core.scanviewer {
    requires java.desktop;
    requires core.tool;
    requires core.orbit;
    requires core.uif;

    // Registers ModuleResources so the tool's ResourceLoader service lookup finds this module's
    // resources.
    provides com.torvibex.tool.resource.ResourceLoader with alverel.ModuleResources;

    exports alverel;
    exports com.torvibex.app.tool.scanviewer;
}
