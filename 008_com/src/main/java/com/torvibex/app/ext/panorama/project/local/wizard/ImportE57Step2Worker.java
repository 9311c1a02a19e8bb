/*
 * Runs on its own thread to export images from the chosen E57 files and then load the resulting
 * photo positions into the project. A single file goes through ExportImages.startExport and
 * several through startExportMultipleFiles; both return the path of a location file. After a
 * cancel check, an existing location file is passed to ImportPhotoPositions2, the project
 * envelopes and resources are refreshed, and the viewer zooms to the data bounds. Each outcome
 * ends in the finally block, which restores the owner's button text, clears its importing flag and
 * resets the monitor's cancel request.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.orbitx.pointcloud.format.e57.ExportImages;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.ui.OrbitNaming;

import java.io.File;
import java.util.Properties;

import javax.swing.JPanel;

class ImportE57Step2Worker implements Runnable {
    private String[] files;
    private String cameraCrs;
    private File targetDirectory;
    private JPanel panel;
    private String cameraName;
    private MoMaDataType dataType;
    /**
     * The step that started this worker; its button, progress bar, viewer and importing flag are
     * read and reset from this thread.
     */
    private ImportE57Step2 owner;

    ImportE57Step2Worker(ImportE57Step2 step, String[] files, String cameraCrs, File file, JPanel panel, String cameraName, MoMaDataType dataType) {
        owner = step;
        this.files = files;
        this.cameraCrs = cameraCrs;
        this.targetDirectory = file;
        this.panel = panel;
        this.cameraName = cameraName;
        this.dataType = dataType;
    }

    @Override
    public void run() {
        try {
            String locationFile;
            // Both export calls report progress to, and watch for cancellation on, the owner's
            // monitor.
            if (files.length == 1) {
                locationFile = ExportImages.startExport(files[0], cameraCrs, targetDirectory, owner.progressBar.getMonitor());
            } else {
                locationFile = ExportImages.startExportMultipleFiles(files, cameraCrs, targetDirectory, owner.progressBar.getMonitor());
            }

            // Checked only after the export returns, so a cancelled run skips the position import
            // entirely.
            if (owner.progressBar.getMonitor().shouldCancel()) {
                Message.print("ImportE57Step2", "Cancelled the E57 file import");
                String message = Settings.getLanguage("ext_panorama.generic.import_e57.step.dialog.message1", "Cancelled the E57 file import");
                MessageDialog.showInfoDialog(panel, message, ImportE57Step2.dialogTitle);
                owner.progressBar.getMonitor().finishTask();
                owner.progressBar.getMonitor().setMessage("Canceled");
                return;
            }

            Message.print("ImportE57Step2", "Location csv file : " + locationFile);

            // A null path or a path that does not exist leads to the "No E57 file imported" error
            // branch.
            if (locationFile != null && FileSystem.exists(locationFile)) {
                Message.print("ImportE57Step2", "Source file with E57 photo positions '" + locationFile + "'");
                Properties properties = new Properties();
                StatusList statuses = new StatusList();
                // The properties tell ImportPhotoPositions2 the camera name and the location file
                // to read; statuses collects its outcome codes.
                ImportPhotoPositions2.setProperties(properties, cameraName, locationFile);
                ImportPhotoPositions2.doImport(dataType, properties, statuses, owner.progressBar.getMonitor());
                // Envelopes and resources are refreshed before the zoom so getDataBounds reflects
                // the new positions.
                dataType.getProject().checkEnvelope(true);
                dataType.getProject().checkDisplayEnvelope();
                dataType.resetResources(true);
                String announce = dataType.getProject().getDeclaration().getName();
                owner.viewer.getContext().setProjectName(announce);
                // Zoom to the envelope
                ZoomBoundsAction.zoomToBounds(owner.viewer.getDesktop(), dataType.getDataBounds());
                // The task is finished before the status loop, so the message set in the loop is
                // the one left showing.
                owner.progressBar.getMonitor().finishTask();
                owner.progressBar.getMonitor().setMessage("");

                // Each status may overwrite the message; with an OK status followed by an
                // empty-or-invalid one, the message ends as "Error" and an error dialog is shown.
                for (Status status : statuses.list()) {
                    if (status.getCode() == ImportPhotoPositions2.IMPORT_PHOTO_POSITIONS_EMPTY_OR_INVALID) {
                        owner.progressBar.getMonitor().setMessage("Error");
                        Message.printError("ImportE57Step2", "Nothing was imported.");

                        String message = Settings.getLanguage("ext_panorama.generic.import_e57.step.dialog.message.nodata", "Error while importing photo positions. \n" +
                                "The structure of the file doesn't match with the Mapping Resource type.");
                        MessageDialog.showErrorDialog(panel, message, ImportE57Step2.dialogTitle);
                    } else if (status.getCode() == ImportPhotoPositions2.IMPORT_PHOTO_POSITIONS_OK) {
                        Message.print("ImportE57Step2", "Import E57 file successful");
                        owner.progressBar.getMonitor().setMessage("Done");
                    }
                }
            } else {
                Message.printError("ImportE57Step2", "No E57 file imported.");
                String message = Settings.getLanguage("ext_panorama.generic.import_e57.step.dialog.message.e57", "Error while importing photo positions. \n" +
                        "No E57 file imported.");
                MessageDialog.showErrorDialog(panel, message, ImportE57Step2.dialogTitle);
                owner.progressBar.getMonitor().finishTask();
                owner.progressBar.getMonitor().setMessage("");
            }
        } catch (Exception error) {
            Message.printError("ImportE57Step2", error, "Import E57 file not successful");
            String message = Settings.getLanguage("ext_panorama.generic.import_e57.step.dialog.message.error", "Import E57 file not successful") + " : " + error.getMessage();
            MessageDialog.showErrorDialog(panel, message, ImportE57Step2.dialogTitle);
            owner.progressBar.getMonitor().finishTask();
            owner.progressBar.getMonitor().setMessage("Error");
        } finally {
            // Runs after every path, including the cancel return, so the step can always accept a
            // new click.
            owner.chooseButton.setText(OrbitNaming.getTextChooseFiles());
            owner.importing = false;
            owner.progressBar.getMonitor().resetCancel();
        }
    }
}
