package com.torvibex.app.ext.ghost_cleaning.prepare;

import com.torvibex.app.ext.ghost_cleaning.control.ControlPanel;
import com.torvibex.app.ext.ghost_cleaning.datatype.GhostCleaningDataType;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;

/**
 * PrepareGhostCleaning to prepare the ghost cleaning
 * 
 */
public final class PrepareGhostCleaning implements Runnable {

    /**
     * ControlPanel for ghost cleaning
     */
    private ControlPanel controlPanel;

    /**
     * The data set for ghost cleaning
     */
    private I_DataSet dataSet;

    /**
     * Monitor for preparing
     */
    private ProgressMonitor monitor;

    /**
     * True if the prepare is running
     */
    private boolean preparing;

    /**
     * Create the PrepareGhostCleaning
     * @param controlPanel the ControlPanel
     */
    public PrepareGhostCleaning(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    /**
     * Set parameters for preparing
     * @param dataSet the data set for ghost cleaning
     * @param monitor the monitor for preparing
     */
    public final void setParameters(I_DataSet dataSet, ProgressMonitor monitor) {
        this.dataSet = dataSet;
        this.monitor = monitor;
    }

    /**
     * Return true if the prepare is running
     * @return true if running
     */
    public final boolean isPreparing() {
        return preparing;
    }

    /**
     * Synchronous prepare a ghost cleaning
     * @param dataSet the data set for ghost cleaning
     * @param progressMonitor the progress monitor for preparing
     * @return true if the prepare succeed
     */
    public static boolean prepare(I_DataSet dataSet, ProgressMonitor progressMonitor) {
        // Any exception from reading or deleting is logged and reported as false, so callers only
        // see a boolean.
        try {
            Message.print("PrepareGhostCleaning", "-- Start preparing the ghosts --");

            File pointCloudFile = new File(dataSet.getDataSetName());
            Message.print("PrepareGhostCleaning", "Use Point Cloud file : " + pointCloudFile.getPath());

            // Without the point cloud file there is nothing to clean, so this fails before looking
            // for selection files.
            if (!pointCloudFile.exists()) {
                Message.printError("PrepareGhostCleaning", "Point Cloud file not exists!");
                return false;
            }

            // Each selection file is applied in turn to the same point cloud path. With no
            // selection files the loop is skipped and the prepare still counts as a success.
            File[] opsFiles = GhostCleaningDataType.getOPSFiles(pointCloudFile);
            Message.print("PrepareGhostCleaning", "Number of Orbit Point Cloud selection files to use : " + opsFiles.length);
            for (int i = 0; i < opsFiles.length; i++) {
                File opsFile = opsFiles[i];
                Message.print("PrepareGhostCleaning", "Orbit Point Cloud selection file : " + opsFile.getAbsolutePath());
                OPCReader.deletePoints(pointCloudFile.getPath(), opsFile.getPath(), progressMonitor);
            }

            Message.print("PrepareGhostCleaning", "-- Preparing the ghosts is done --");

            return true; // Succees!

        } catch (Exception e) {
            Message.printError("PrepareGhostCleaning", e, "Error while preparing ghosts");

            return false; // Failed!
        }
    }

    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        boolean succees;

        try {
            // This is set before the panel refreshes, so that refresh runs while isPreparing()
            // reports true.
            preparing = true;

            controlPanel.enabledComponents();
            controlPanel.enabledMenuItems();

            // prepare() never checks the monitor itself. A cancelled run can therefore still
            // return true, and the cancel state is read from the monitor afterwards.
            if (succees = prepare(dataSet, monitor)) {

                if (monitor.shouldCancel()) {
                    controlPanel.cancelledPreparing();
                } else {
                    controlPanel.finishedPreparing();
                }
            } else {
                controlPanel.failedPreparing();
            }

            // This is cleared before the second refresh, so the panel rebuilds its state with
            // isPreparing() false.
            preparing = false;

            controlPanel.enabledComponents();
            controlPanel.enabledMenuItems();
            controlPanel.setTab();
            controlPanel.renderViewers(true);

        } catch (Exception e) {
            // The flag is cleared here too, so an exception in the panel calls does not leave
            // isPreparing() stuck at true.
            Message.printError("PrepareGhostCleaning", e, "Error while preparing");

            preparing = false;
        }
    }

    /**
     * Start a asynchronous Preparing
     */
    public final void startPrepare() {
        // Every call starts a new thread. run() reads dataSet and monitor, so setParameters must
        // be called before this.
        Thread thread = new Thread(this);
        thread.start();
    }
}
