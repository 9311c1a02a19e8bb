/**
 * Declares the feature extraction module. It requires java.desktop for Swing along with the core,
 * framework and mapping modules, and exports the feature extraction packages and ralreto.
 */
module ext.ind.feature.extraction {
    requires java.desktop;

    requires core.tool;
    requires core.toolx;
    requires core.license;

    requires core.orbit;
    requires core.uif;
    requires core.appframework;
    requires core.appservices;

    requires driver.spatial.sql;
    requires eos.client;
    requires eos.server;

    requires edl.framework;
    requires ext.ind.mapping;
    requires ext.ind.mobile.mapping;

    exports ralreto;
    exports com.torvibex.app.ext.feature_extraction;
    exports com.torvibex.app.ext.feature_extraction.client;
    exports com.torvibex.app.ext.feature_extraction.steps;

    // Registers ralreto.ModuleResources as a ResourceLoader service provider, so ServiceLoader
    // lookups can find this module's resources.
    provides com.torvibex.tool.resource.ResourceLoader with
            ralreto.ModuleResources;
}
