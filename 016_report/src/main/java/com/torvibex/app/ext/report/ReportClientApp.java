/*
 * Command-line entry that reads an XML report named by the import argument and writes it as HTML
 * through ReportClient.exportTemp. main handles the -silent flag, initialises Start, and turns any
 * exception into exit code 1.
 */
package com.torvibex.app.ext.report;

import com.torvibex.app.ext.report.importer.xml.XMLImporter;
import com.torvibex.app.ext.report.model.Report;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

import java.io.File;

public class ReportClientApp {

    public static void mainReport(Arguments args) {

        // Both import and export must be present, or only a message is printed. If the importer
        // returns null, exportTemp returns without writing anything.
        if(args.has("import") && args.has("export")) {

            Message.print("ReportClientApp", "Importing '"+ args.getValue("import") +"'...");
            Report importedReport = new XMLImporter().parse(new File(args.getValue("import")));

            Message.print("ReportClientApp", "Exporting '"+ args.getValue("export") +"'...");
            new ReportClient().exportTemp(importedReport, "html");

        } else {
            Message.print("ReportClientApp", "Nothing to do.");
            return;
        }



    }

    public static void main(String[] args) {

        try {
            for(String arg : args) {
                // The flag is checked before Start.init, so all four message levels are already
                // off when init runs.
                if (arg.equals("-silent")) {
                    Message.setDebugEnabled(false);
                    Message.setInformationEnabled(false);
                    Message.setWarningEnabled(false);
                    Message.setErrorEnabled(false);
                }
            }

            Arguments arguments;
            Start.init(arguments = new Arguments(args));
            mainReport(arguments);
            Message.print("ReportClientApp", "Done");

        } catch(Exception e) {
            Message.printError("ReportClientApp", e, "Error while running script");
            Start.exit(1);
        }
    }
}
