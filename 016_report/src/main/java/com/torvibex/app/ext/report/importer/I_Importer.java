package com.torvibex.app.ext.report.importer;

import com.torvibex.app.ext.report.model.Report;

import java.io.File;

/**
 * Builds a Report model from an input file.
 */
public interface I_Importer {

    /**
     * Parse the document and construct the report object
     * @param input The file to parse
     */
    Report parse(File input);
}
