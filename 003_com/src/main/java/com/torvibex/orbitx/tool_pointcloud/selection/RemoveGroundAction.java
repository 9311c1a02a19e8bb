package com.torvibex.orbitx.tool_pointcloud.selection;

import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.TreeMap;

/**
 * Class to do the 'remove ground' action. This action needs some time to be
 * executed so this class creates an own thread and uses some progress monitor
 * to visualize the progress of the action.<br>
 * If the action is finished we use the {@link PointCloudSelectionPanel} to
 * save the selection.
 */
public final class RemoveGroundAction implements Runnable {

    /* Instance of this selection panel. */
    private PointCloudSelectionPanel panel;

    /* Point cloud file. */
    private String cloudFile;
    /* Work file. The work file is the file modified by the
     * 'remove ground' action. */
    private String workFile;
    /* The viewer to get parameters. */
    private Viewer viewer;

    /* Some progress monitor to visualize the progress of the action. */
    private ProgressMonitor monitor;

    /* Normal thread. */
    private Thread worker;


    /**
     * Creates a new instance of this remove action. The given panel will show
     * the progress of the remove action.
     *
     * @param panParent panel.
     */
    public RemoveGroundAction(PointCloudSelectionPanel panParent) {
        // Fields other than panel are set only by startAction.
        panel = panParent;
    }


    /**
     * Private method to remove ground. It uses directly the properties of this
     * instance.
     *
     * @return <i>true</i> in case of success, <i>false</i> if the ground was
     *  not removed or if there is an error.
     */
    private boolean removeGround() {
        try {
            Message.print("RemoveGroundAction", "Removing ground");

            // Check properties
            if (cloudFile == null) {
                Message.printError("RemoveGroundAction",
                    "No point cloud file found!");
                return false;
            }
            // The work file must already exist; clearGround modifies it rather than creating it.
            if (workFile == null || ! new File(workFile).exists()) {
                Message.printError("RemoveGroundAction", "No work file found!");
                return false;
            }
            if (viewer == null) {
                Message.printError("RemoveGroundAction", "No viewer found!");
                return false;
            }

            // Get the ground detector
            FeatureDetector detector =
                DetectorManager.findDetector(DetectorManager.FEATURETYPE_GROUND);
            // Without a registered ground detector, the action fails without touching the files.
            if (detector == null) {
                Message.printError("RemoveGroundAction",
                    "No ground detector found!");
                return false;
            }

            // Use the default detecting parameters
            TreeMap<String, Object> detectProperties = PropertiesUtils.getRequestParameters
                (DetectorManager.FEATURETYPE_GROUND);

            // Do clear ground action
            boolean result = detector.clearGround(
                new File(cloudFile), new File(workFile),
                viewer.getViewComponent().getDisplayViewDefinition(),
                detectProperties, monitor);

            Message.print("RemoveGroundAction", "Ground removed? " + result);
            // A false result means the ground was not removed, and run then skips saving the
            // selection.
            return result;

        } catch (Exception e) {
            Message.printError("RemoveGroundAction", e,
                "Error while removing ground");
            return false;
        }
    }

    /**
     * run expects startAction to have set monitor, which is used unconditionally in the finally
     * block. The panel is refreshed at the start while worker is set, and again after worker is
     * cleared.
     */
    @Override
    public final void run() {
        // Execute remove ground
        try {
            // Refresh panel
            panel.refreshPanelForRemoveGroundAction();

            // Do removing ground
            boolean success = removeGround();
            // The selection is saved only when clearGround reported success.
            if (success) {
                // Ground removed - refresh elements
                panel.setAndSavePointCloudSelection();
            }

        } catch (Exception e) {
            Message.printError("RemoveGroundAction", e,
                "Error while doing the 'remove ground' action");
        } finally {
            // Done
            worker = null;
            // Reset cancel flag
            monitor.finishTask();
            // The cancel flag is reset after each run, so a cancel does not carry over to the next
            // action.
            monitor.resetCancel();
            // Refresh panel
            panel.refreshPanelForRemoveGroundAction();
        }
    }

    /**
     * Gets if remove ground action is active or not.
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
     * Starts the remove ground action (in an internally created thread).
     *
     * @param cloudFileParent the file of the point cloud
     * @param workFileParent the file of the 'work file'.
     * @param viewerParent the viewer to get some parameters.
     * @param progressParent a progress monitor to visualize the progress.
     */
    public final void startAction(String cloudFileParent,
            String workFileParent, Viewer viewerParent,
            ProgressMonitor progressParent) {
        // Set given properties
        cloudFile = cloudFileParent;
        workFile = workFileParent;
        viewer = viewerParent;
        // All fields are assigned before Thread.start, so the worker thread sees these values.
        monitor = progressParent;

        // Start
        worker = new Thread(this, "RemoveGroundAction");
        worker.start();
    }

}
