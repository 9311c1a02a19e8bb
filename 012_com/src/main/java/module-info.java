/**
 * Declares the edl.framework module. It depends on java.desktop for Swing and AWT and on the
 * listed libraries. It exports its packages to other modules and registers sylavia.ModuleResources
 * as a ResourceLoader.
 */
module edl.framework {
    requires java.desktop;

    requires core.tool;
    requires core.toolx;
    requires core.orbit;
    requires core.uif;
    requires core.appframework;
    requires core.scanviewer;
    requires core.interactive;
    requires eos.client;
    requires service.geocode;

    exports sylavia;
    exports com.torvibex.app.edl.module;
    exports com.torvibex.app.edl.module.client;
    exports com.torvibex.app.edl.module.server;
    exports com.torvibex.app.edl.util;
    exports com.torvibex.app.edl.util.dataobject;
    exports com.torvibex.app.ext.orbit;
    exports com.torvibex.app.ext.orbit.geocode;
    exports com.torvibex.app.ext.orbit.objects;
    exports com.torvibex.app.ext.orbit.publics;

    // Makes ModuleResources discoverable through ServiceLoader as an implementation of
    // ResourceLoader.
    provides com.torvibex.tool.resource.ResourceLoader with sylavia.ModuleResources;
}
