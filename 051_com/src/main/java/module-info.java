/**
 * TorviBex desktop extension
 *
 */
module ext.ind.detection.semi.automated{
    requires java.desktop;
    requires core.tool;
    requires core.license;
    requires core.orbit;
    requires core.detection;
    requires core.uif;
    requires core.interactive;
    requires core.appframework;
    requires edl.framework;
    exports obbetec;
    exports com.torvibex.app.ext.detection_semi_automated;
    // Registers ModuleResources as a ResourceLoader service provider, so a ServiceLoader search
    // for ResourceLoader finds this module's loader.
    provides com.torvibex.tool.resource.ResourceLoader  with obbetec.ModuleResources;
}
