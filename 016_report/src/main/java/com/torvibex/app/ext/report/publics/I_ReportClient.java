package com.torvibex.app.ext.report.publics;

import com.torvibex.app.ext.report.model.Report;

/**
 * What the report extension offers to the other parts of the program.
 */
public interface I_ReportClient {

    /**
     * Exports a report into a new file in the temporary folder.
     *
     * @param report the report; null does nothing
     * @param format the output format, e.g. "html" (letter case ignored); null does nothing
     */
    void exportTemp(Report report, String format);
}
