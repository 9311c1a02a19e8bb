package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;

import javax.swing.JPanel;

/**
 * Worker of an ImportDtmStep import: writes the DTM files of the project (importDtm), then resets
 * the resources of the project data type and shows the outcome on the step.
 */
abstract class DtmImportWorker implements Runnable {

    /** The step that started the import. */
    protected final ImportDtmStep step;
    /** The selected source file. */
    protected final String sourceFile;
    /** The target file in the project's DTM directory. */
    protected final String targetFile;
    /** The project data type to refresh, or null. */
    protected final MoMaDataType dataType;
    /** The panel of the step (dialog parent). */
    protected final JPanel panel;

    DtmImportWorker(ImportDtmStep step, String sourceFile, String targetFile, MoMaDataType dataType, JPanel panel) {
        this.step = step;
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.dataType = dataType;
        this.panel = panel;
    }

    /**
     * Write the DTM files.
     *
     * @throws Exception If they cannot be written.
     */
    protected abstract void importDtm() throws Exception;

    @Override
    public final void run() {
        String title = Settings.getLanguage("ext_panorama.generic.import.dtm.step.dialog.title", "Import");
        try {
            this.step.statusLabel.setText(GenericSetupWizard.STATUS_IMPORTING);
            new File(this.targetFile).getAbsoluteFile().getParentFile().mkdirs();
            importDtm();
            if (this.dataType != null) {
                this.dataType.resetResources();
            }
            this.step.statusLabel.setText(GenericSetupWizard.STATUS_DONE);
            this.step.updateComponents();
            Message.print(getClass().getSimpleName(), "Imported DTM '" + this.sourceFile + "' to '" + this.targetFile + "'");
        } catch (Exception e) {
            this.step.statusLabel.setText(GenericSetupWizard.STATUS_ERROR);
            Message.printError(getClass().getSimpleName(), e, "Error while importing DTM '" + this.sourceFile + "'");
            String message = Settings.getLanguage("ext_panorama.generic.import.dtm.step.dialog.message.error", "Import DTM not successful");
            MessageDialog.showErrorDialog(this.panel, message + " : " + e.getMessage(), title);
        }
    }
}
