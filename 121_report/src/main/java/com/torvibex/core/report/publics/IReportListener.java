package com.torvibex.core.report.publics;

import com.torvibex.core.report.model.ReportComponent;

/**
 * A part of the program that fills reports: the report manager hands it the component of a
 * report being made, and the listener sets the details it knows.
 */
public interface IReportListener {

    /**
     * Fills a report.
     *
     * @param reportListener the listener the report was asked for (the one that registered the
     *                       report type); a listener fills only reports asked for itself
     * @param component      the report to fill; its type tells which report is made
     */
    void createReport(IReportListener reportListener, ReportComponent component);
}
