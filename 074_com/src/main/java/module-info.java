/**
 * Declares the module for the BI report extension. It depends on the desktop and SQL platform
 * modules plus the application's framework and tool modules, exports its packages including
 * dalnelia, and registers dalnelia.ModuleResources as a ResourceLoader provider.
 */
module ext.gen.bi.report {
    requires java.desktop;
    requires java.sql;
    requires core.tool;
    requires core.toolx;
    requires core.orbit;
    requires driver.standard;
    requires core.uif;
    requires core.appservices;
    requires core.appframework;
    requires eos.server;
    requires edl.framework;

    exports dalnelia;
    exports com.torvibex.app.ext.bi_report;
    exports com.torvibex.app.ext.bi_report.client;
    exports com.torvibex.app.ext.bi_report.model;
    exports com.torvibex.app.ext.bi_report.server.publics;
    exports com.torvibex.app.ext.bi_report.server.query;

    provides com.torvibex.tool.resource.ResourceLoader with dalnelia.ModuleResources;
}
