package com.torvibex.core.report;

import com.torvibex.app.ext.report.exporter.PDFExporter;
import com.torvibex.core.report.model.ReportComponent;
import com.torvibex.core.report.publics.IReportListener;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JButton;

/**
 * Makes the PDF reports of a panel. The panel registers itself for a report type when it takes
 * its report button; a report of that type is then filled by the registered listeners and
 * written to its location. The report button writes the report where its listener puts it and
 * opens it; {@link #createReport(String, String, boolean)} writes it to a given file.
 */
public final class ReportManager {

    /** The listeners with the report type each was registered for, in the order registered. */
    private final List<Registration> registrations = new ArrayList<Registration>();

    /**
     * Gets a button that makes a report of a type, and registers the listener that fills it.
     * Pressing the button makes the report without a preset location (the listener sets one) and
     * opens it.
     *
     * @param reportType the report type, e.g. "report_type_profile"
     * @param listener   the listener that fills reports of that type
     * @return the report button
     */
    public JButton getReportButton(final String reportType, IReportListener listener) {
        synchronized (registrations) {
            registrations.add(new Registration(reportType, listener));
        }
        JButton button = OrbitComponents.createButton(Settings.getLanguage("report.button.report", "Report"));
        button.addActionListener(e -> createReport(reportType, null, true));
        return button;
    }

    /**
     * Makes a report: a new component of the type is handed to each listener registered for the
     * type, then written as PDF to its location (the given file, unless a listener sets another).
     *
     * @param reportType the report type
     * @param filePath   the PDF file; null lets the listener choose
     * @param openReport true to open the report with the system's viewer once written
     * @return true when the report was written
     */
    public boolean createReport(String reportType, String filePath, boolean openReport) {
        ReportComponent component = new ReportComponent(reportType);
        component.setReportLocation(filePath);

        /* Step: let the listeners of the type fill the report. */
        Registration[] listeners;
        synchronized (registrations) {
            listeners = registrations.toArray(new Registration[0]);
        }
        int filled = 0;
        for (Registration registration : listeners) {
            if (Objects.equals(registration.reportType, reportType)) {
                registration.listener.createReport(registration.listener, component);
                filled++;
            }
        }
        if (filled == 0) {
            Message.printWarning("ReportManager", "No listener fills reports of type '" + reportType + "'");
            return false;
        }
        if (component.getReportLocation() == null) {
            Message.printWarning("ReportManager", "Report of type '" + reportType + "' has no location");
            return false;
        }

        /* Step: write the PDF. */
        File file = new File(component.getReportLocation());
        try {
            new PDFExporter().write(component.toReport(), file);
        } catch (IOException e) {
            Message.printError("ReportManager", e, "Unable to write report '" + file + "'");
            return false;
        }
        Message.print("ReportManager", "Created report '" + file.getPath() + "'");

        /* Step: show it. */
        if (openReport) {
            Document.openDocument(file.getPath());
        }
        return true;
    }

    /** A listener and the report type it was registered for. */
    private static final class Registration {
        private final String reportType;
        private final IReportListener listener;

        Registration(String reportType, IReportListener listener) {
            this.reportType = reportType;
            this.listener = listener;
        }
    }
}
