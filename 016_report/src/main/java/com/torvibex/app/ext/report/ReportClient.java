/*
 * Acts as the report extension of the application framework. createExtension keeps the
 * application, type and key and adds the start properties to the Settings languages, while the
 * open, close, workspace and wizard hooks do nothing. exportTemp is the only working entry point:
 * it writes a report into a new timestamped folder under the temp directory, and only the html
 * format reaches an exporter.
 */
package com.torvibex.app.ext.report;

import com.torvibex.app.ext.report.exporter.HTMLExporter;
import com.torvibex.app.ext.report.model.Report;
import com.torvibex.app.ext.report.publics.I_ReportClient;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.Properties;

/**
 * Service placed in charge of managing reporting
 */
public final class ReportClient extends AbstractExtension implements I_ReportClient, AppExtension  {

    /**
     * Set only by createExtension, so these stay null for instances made with new, as
     * ReportClientApp does.
     */
    private Application application;
    private String type;
    private DataKey key;

    @Override
    public final void createExtension(Application application, I_Service service, String name, String title, String type, int options, DataKey key, Properties startProperties) throws Exception {
        this.application = application;
        this.type = type;
        this.key = key;
        Settings.addLanguage(startProperties);
    }

    @Override
    public final void openExtension() throws Exception {

    }

    @Override
    public final void closeExtension() throws Exception {

    }

    @Override
    public final String getExtensionName() {
        return "ext_report";
    }

    /**
     * Returns the type passed to createExtension, or null if that was never called.
     */
    @Override
    public final String getExtensionType() {
        return type;
    }

    @Override
    public final void saveToWorkspace(String id, DataKey key) {

    }

    @Override
    public final void loadFromWorkspace(String id, DataKey key) {

    }

    @Override
    public final Object getComponent(String id) {
        return null;
    }

    @Override
    public final void activateWizard(String wizard) {

    }

    @Override
    public final void exportTemp(Report report, String format) {
        // A null report or a null format returns before any path is built.
        if(report == null) {
            return;
        }

        if (format == null) {
            return;
        }

        File file;
        // Builds <TEMPDIR>/orbit_<millis>_<format>/tempExport.<format>,
        // for example orbit_<millis>_html/tempExport.html.
        file = new File(String.format("%s/%s_%d_%s/tempExport.%s",
                Settings.replaceMetaMappings("<TEMPDIR>"),
                "orbit",
                System.currentTimeMillis(),
                format,
                format));

        // The switch lowercases the format but the path keeps the given case, so HTML exports to
        // orbit_<millis>_HTML/tempExport.HTML. Any format other than html builds a path but writes
        // nothing.
        switch (format.toLowerCase()) {
            case "html":
                new HTMLExporter().generate(report, file);
                break;
            default:
                break;
        }
    }
}
