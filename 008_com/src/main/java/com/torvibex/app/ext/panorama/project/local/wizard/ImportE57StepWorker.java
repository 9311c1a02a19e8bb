/*
 * Runs one E57 export on its own thread for ImportE57Step and reports the outcome through the
 * owner's status label, dialogs and progress monitor. Success is reported whenever
 * ExportImages.startExport returns without a cancel request or an exception. The finally block
 * restores the button text, clears importing and resets the cancel request on every path,
 * including the early returns.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.orbitx.pointcloud.format.e57.ExportImages;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitNaming;

import java.io.File;

import javax.swing.JPanel;

class ImportE57StepWorker implements Runnable {
    private String filePath;
    private String cameraCrs;
    private File targetDirectory;
    private JPanel panel;
    private ImportE57Step owner;

    ImportE57StepWorker(ImportE57Step step, String filePath, String cameraCrs, File file, JPanel panel) {
        owner = step;
        this.filePath = filePath;
        this.cameraCrs = cameraCrs;
        this.targetDirectory = file;
        this.panel = panel;
    }

    @Override
    public void run() {
        try {
            // The owner already set this before starting the thread; it stays true until the
            // finally block.
            owner.importing = true;
            ExportImages.startExport(filePath, cameraCrs, targetDirectory, owner.progressBar.getMonitor());
            // Clears "Importing" before the result is decided, so a cancelled run leaves the label
            // empty.
            owner.statusLabel.setText("");
            // Cancellation is checked only after the export returns, since the export itself
            // watches the same monitor.
            if (owner.progressBar.getMonitor().shouldCancel()) {
                Message.print("ImportE57Step", "Cancelled the E57 file import");
                String message = Settings.getLanguage("ext_panorama.generic.import_e57.step.dialog.message1", "Cancelled the E57 file import");
                MessageDialog.showInfoDialog(panel, message, ImportE57Step.dialogTitle);
                owner.progressBar.getMonitor().finishTask();
                return;
            }
            owner.statusLabel.setText("Done");
            Message.print("ImportE57Step", "Import E57 file successful");
            String message = Settings.getLanguage("ext_panorama.generic.import_e57.step.dialog.message2", "Import E57 file successful");
            MessageDialog.showInfoDialog(panel, message, ImportE57Step.dialogTitle);
            owner.progressBar.getMonitor().finishTask();
            return;
        } catch (Exception error) {
            owner.statusLabel.setText("Error");
            Message.printError("ImportE57Step", error, "Import E57 file not successful");
            String message = Settings.getLanguage("ext_panorama.generic.import_e57.step.dialog.message.error", "Import E57 file not successful") + " : " + error.getMessage();
            MessageDialog.showErrorDialog(panel, message, ImportE57Step.dialogTitle);
            owner.progressBar.getMonitor().finishTask();
        } finally {
            // Restores the single-file button label, since the button read "Cancel" or the
            // cancelling text during the import.
            owner.chooseButton.setText(OrbitNaming.getTextChooseFile());
            owner.importing = false;
            owner.progressBar.getMonitor().resetCancel();
        }
    }
}
