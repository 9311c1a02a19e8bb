package com.torvibex.app.ext.report.exporter;

import com.torvibex.app.ext.report.model.Report;

import java.io.File;

/**
 * Writes a Report model to a file in some output format.
 */
public interface I_Exporter {

    /**
     * Exports the model and writes it into the given file
     * @param report The report to export
     * @param out The file where to export the model
     */
    void generate(Report report, File out);
}
