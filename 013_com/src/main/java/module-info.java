/**
 * JPMS anchors for the automated_feature_extraction extension
 */
module ext.ind.automated.feature.extraction {

    // Needed for the AWT Graphics2D used to draw intermediate results.
    requires java.desktop;

    // TorviBex requires
    requires core.appframework;
    requires core.orbit;
    requires core.detection;
    requires core.tool;
    requires core.uif;
    requires core.interactive;
    requires core.license;

    // ORBit requires
    requires driver.pointcloud;
    requires edl.framework;

    // Extension requires
    requires ext.ind.mapping;
    requires ext.ind.mobile.mapping;

    // Each exported package can be used by other modules.
    exports nordato;
    exports com.torvibex.app.ext.automated_feature_extraction;
    exports com.torvibex.app.ext.automated_feature_extraction.analyze;
    exports com.torvibex.app.ext.automated_feature_extraction.control;
    exports com.torvibex.app.ext.automated_feature_extraction.datatype;
    exports com.torvibex.app.ext.automated_feature_extraction.model;

    // Makes nordato.ModuleResources available as a ResourceLoader to ServiceLoader lookups.
    provides com.torvibex.tool.resource.ResourceLoader with nordato.ModuleResources;
}
