/*
 * Runs the imagery processing of a ProcessImageryStep and reports the outcome through the step's
 * monitor. It reads the options from the step's widgets and viewer and switches the project's
 * blurring to match. It then calls ProcessImagery.processAll with no target directory and a scale
 * factor of 1, and turns blurring back on afterwards. A cancelled monitor ends the step as
 * stopped, any error ends it as failed with a dialog, and otherwise it ends as finished. An
 * exception ends it as failed without a dialog.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;

import java.util.Properties;

import javax.swing.JPanel;

/**
 * Worker for ProcessImageryStep: processes the images of the project with the options of the
 * step (blurring, segmentations, mask, JPEG quality, resolution), then ends the step's monitor as
 * finished, stopped (cancelled) or failed (errors).
 */
class ProcessImageryStepWorker implements Runnable {
    /**
     * The step supplies the widgets, viewer and monitor read in run; the panel is only the parent
     * of the error dialog.
     */
    private ProcessImageryStep step;
    private Project project;
    private String imageDirectoryName;
    private String user;
    private Properties properties;
    private JPanel panel;

    ProcessImageryStepWorker(ProcessImageryStep step, Project project, String imageDirectoryName, String user,
                         Properties properties, JPanel panel) {
        this.step = step;
        this.project = project;
        this.imageDirectoryName = imageDirectoryName;
        this.user = user;
        this.properties = properties;
        this.panel = panel;
    }

    @Override
    public void run() {
        // The same monitor drives cancellation inside ProcessImagery and is checked again below to
        // choose the outcome.
        ProgressMonitor monitor = this.step.progressBar.getMonitor();
        StatusList statusList = new StatusList();
        StatusList errorList = new StatusList();
        try {
            /* The options of the step. */
            boolean blurring = (this.step.blurringCheckBox != null) && this.step.blurringCheckBox.isSelected();
            boolean segmentation = this.step.isApplySegmentation();
            String applyMask = this.step.getApplyMask();
            // ProcessImagery sets a JPEG quality only when this is above 0, so 0 keeps the
            // writer's default.
            int quality = ProcessImageryStep.getJPEGQuality(this.step.jpegOptionsEditor);

            /* The blurring state of the project follows the step while processing. */
            ProcessImageryStep.applyBlurring(this.project, blurring);
            // A null target directory writes each processed image beside its original and skips
            // photos that already have one. A scale factor of 1 keeps the size unless the
            // properties give processedImageWidth/Height. Null masks take every photo.
            ProcessImagery.processAll(this.project, this.imageDirectoryName, statusList, errorList, monitor,
                blurring, segmentation, this.step.viewer.getContext().getSegmentationColor(),
                this.step.viewer.getContext().getSegmentationTransparency(), applyMask, this.user, null,
                quality, 1, null, this.properties);
            // Blurring is turned back on only when no exception was thrown above.
            ProcessImageryStep.applyBlurring(this.project, true);
        } catch (Exception e) {
            Message.printError("ProcessImageryStep", e, "Error while processing images");
            this.step.failedMonitor();
            return;
        }

        // Cancellation is checked before the error count because ProcessImagery also adds a
        // CANCELLED status to errorList, so a cancel reports stopped and not failed.
        if (monitor.shouldCancel()) {
            Message.print("ProcessImageryStep", "Stopped the images processing");
            this.step.stoppedMonitor();
        } else if (errorList.size() != 0) {
            Message.print("ProcessImageryStep", "Process the images not successful (" + errorList.size() + " errors)");
            this.step.failedMonitor();
            String title = Settings.getLanguage("ext_panorama.generic.process.imagery.step.dialog.title", "Process");
            String text = Settings.getLanguage("ext_panorama.generic.process.imagery.step.dialog.message3", "Process the images not successful");
            // Only the first error's detail is shown; the log line above gives the total count.
            MessageDialog.showErrorDialog(this.panel, text + " : " + errorList.get(0).getDetail(), title);
        } else {
            Message.print("ProcessImageryStep", "Processed " + statusList.size() + " images");
            this.step.finishedMonitor();
        }
    }
}
