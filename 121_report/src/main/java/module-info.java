/**
 * The PDF reports of the panels: the report manager, the report component the panels fill and
 * the listener interface they implement.
 */
module core.report {

    requires java.desktop;
    requires core.tool;
    requires ext.gen.report;

    exports com.torvibex.core.report;
    exports com.torvibex.core.report.model;
    exports com.torvibex.core.report.publics;
}
