/**
 * Declares the report module. It needs the desktop module and five core modules, exports every
 * report package, and registers ModuleResources as its ResourceLoader service.
 */
module ext.gen.report {

    requires java.desktop;
    requires core.tool;
    requires core.toolx;
    requires core.orbit;
    requires core.uif;
    requires core.appframework;

    exports module_ext_gen_report;
    exports com.torvibex.app.ext.report;
    exports com.torvibex.app.ext.report.exporter;
    exports com.torvibex.app.ext.report.importer;
    exports com.torvibex.app.ext.report.importer.xml;
    exports com.torvibex.app.ext.report.model;
    exports com.torvibex.app.ext.report.model.customexception;
    exports com.torvibex.app.ext.report.model.elements;
    exports com.torvibex.app.ext.report.publics;


    provides com.torvibex.tool.resource.ResourceLoader with module_ext_gen_report.ModuleResources;
}
