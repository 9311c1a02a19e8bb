package com.torvibex.orbitx.tool_pointcloud.selection;

import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.ui.OrbitNaming;

import java.io.File;

/**
 * Class to create selection files based on the classifications of the point
 * cloud.
 */
public final class ExportSelectionsAction implements Runnable {

    /* Instance of this selection panel. */
    private PointCloudSelectionPanel panel;

    /* Point cloud file. */
    private String cloudFile;
    /* List of classifications to be exported as selections. */
    private Integer[] classifications;
    /* Target directory where to store the selections. */
    private String targetDirectory;

    /* Some progress monitor to visualize the progress of the action. */
    private ProgressMonitor monitor;

    /* Normal thread. */
    private Thread worker;

    /**
     * Creates a new instance of this action. The given panel will show the
     * progress of this action.
     *
     * @param panParent panel.
     */
    public ExportSelectionsAction(PointCloudSelectionPanel panParent) {
        // Fields other than panel are set only by startAction.
        panel = panParent;
    }

    /**
     * Private method to export selections. It uses directly the properties
     * of this instance.
     *
     * @return <i>true</i> in case of success, <i>false</i> if there is an
     *  error.
     */
    private boolean exportSelections() {
        try {
            Message.print("ExportSelectionsAction", "Exporting selections");

            // Check properties
            if (cloudFile == null) {
                Message.printError("ExportSelectionsAction",
                    "No point cloud file found!");
                return false;
            }
            // Both a null and an empty classification list end the export with an error.
            if (classifications == null || classifications.length == 0) {
                Message.printError("ExportSelectionsAction",
                    "No classifications available!");
                return false;
            }
            if (targetDirectory == null) {
                Message.printError("ExportSelectionsAction",
                    "No target directory available!");
                return false;
            }

            // Target directory as file
            File targetDir = new File(targetDirectory);

            // Export via points cloud utilities
            PointCloudUtils.createSelectionFilesFromClassifications(
                cloudFile, targetDir, classifications, monitor);

            return true;

        } catch (Exception e) {
            Message.printError("ExportSelectionsAction", e,
                "Error while export selections");
            // Exceptions are mapped to false, so run shows the error text to the user.
            return false;
        }
    }

    /**
     * run expects startAction to have set monitor, which is used without a null check even in the
     * finally block. The panel is refreshed at the start while worker is still set, and again
     * after worker is cleared.
     */
    @Override
    public final void run() {
        // Execute export selections
        boolean success = false;
        try {
            // Reset status bar to an empty text
            monitor.setMessage("");

            // Refresh panel
            panel.refreshPanelForExportSelectionsAction();

            // Do extracting selections
            success = exportSelections();

        } catch (Exception e) {
            Message.printError("ExportSelectionsAction", e,
                "Error while doing the 'export selections' action");
        } finally {
            // Done
            worker = null;
            // Reset cancel flag
            monitor.finishTask();
            // The cancel flag is reset after each run, so a cancel of this export does not carry
            // over to the next one.
            monitor.resetCancel();
            // Show errors to the user
            if (!success) {
                monitor.setMessage(OrbitNaming.getErrorText());
            }
            // Refresh panel
            panel.refreshPanelForExportSelectionsAction();
        }
    }

    /**
     * Gets if export selections action is active or not.
     *
     * @return <i>true</i> if action is active, <i>false</i> else.
     */
    public final boolean busy() {
        // worker is set before the thread starts and cleared in run's finally block. busy is
        // therefore true from startAction until run ends.
        if (worker != null) {
            return true;
        }
        return false;
    }

    /**
     * Starts the export selections action (in an internally created thread).
     *
     * @param cloudFileParent point cloud file.
     * @param classificationsParent list of classifications.
     * @param targetDirParent target directory.
     * @param progressParent progress monitor.
     */
    public final void startAction(String cloudFileParent,
            Integer[] classificationsParent, String targetDirParent,
            ProgressMonitor progressParent) {
        // Set given properties
        cloudFile = cloudFileParent;
        classifications = classificationsParent;
        targetDirectory = targetDirParent;
        // All fields are assigned before Thread.start, so the worker thread sees these values.
        monitor = progressParent;

        // Start
        worker = new Thread(this, "ExportSelectionsAction");
        worker.start();
    }

}
