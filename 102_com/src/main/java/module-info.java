/**
 * Declares the photo tool module, which needs the desktop toolkit and the core and photo driver
 * modules, exports its tool packages, and provides a ResourceLoader service implementation.
 */
module tool.photo {
    requires java.desktop; //Awt,Swing ui module
    requires core.tool;
    requires core.toolx;
    requires core.orbit;
    requires core.uif;
    requires core.license;
    requires core.scanviewer;
    requires driver.photo;

    exports lanmerex;

    exports com.torvibex.orbitx.tool_photo.adjustments;
    exports com.torvibex.orbitx.tool_photo.datatype;
    exports com.torvibex.orbitx.tool_photo.debugger;
    exports com.torvibex.orbitx.tool_photo.viewer;

    provides com.torvibex.tool.resource.ResourceLoader with lanmerex.ModuleResources;
}
