package com.torvibex.app.ext.rutting.analyze;

import com.torvibex.app.ext.rutting.control.ControlPanel;
import com.torvibex.app.ext.rutting.datatype.RuttingDataType;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;

/**
 * A class used to merge rutting projects. The user can select a Point Cloud data set which is part of one or more
 * rutting projects. The rutting results (.opa files) found for the selected Point Cloud data set are merged into
 * the main rutting project file (.opa).
 */
public final class MergeRutting implements Runnable {
    /**
     * The corresponding control panel
     */
    private ControlPanel controlPanel;

    /**
     * The Orbit Point Cloud dataset
     */
    private I_DataSet dataSet;

    /**
     * The progress monitor
     */
    private ProgressMonitor monitor;

    /**
     * Merging
     */
    private volatile boolean merging;

    /**
     * Create a MergeRutting object
     *
     * @param controlPanel The user interface Control Panel
     */
    public MergeRutting(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    /**
     * Set the parameters
     *
     * @param dataSet The Orbit Point Cloud dataset
     * @param monitor The progress monitor
     */
    public void setParameters(I_DataSet dataSet, ProgressMonitor monitor) {
        // Must be called before startMerge; run reads both fields.
        this.dataSet = dataSet;
        this.monitor = monitor;
    }

    /**
     * Test if there is a merge project in process
     *
     * @return boolean
     */
    public boolean isMerging() {
        // The flag is set inside run on the worker thread. Right after startMerge it can still be
        // false.
        return merging;
    }

    /**
     * Merge the rutting projects
     *
     * @param dataSet The Orbit Point Cloud dataset
     * @param monitor The progress monitor
     * @return boolean
     */
    public static boolean merge(I_DataSet dataSet, ProgressMonitor monitor) {
        // Failures are logged and reported as false. This method never throws.
        try {
            Message.print("MergeRutting", "-- Start merging the rutting projects --");

            //Read the point cloud file
            File pointCloudFile = new File(dataSet.getDataSetName());
            Message.print("MergeRutting", "Use Point Cloud file : " + pointCloudFile.getPath());

            //Check if the point cloud file exists
            if (!pointCloudFile.exists()) {
                Message.printError("MergeRutting", "Point Cloud file not exists!");
                return false;
            }

            //Get opa files list
            ArrayList<String> attributeFiles = new ArrayList<>();
            // Every .opa file found for the point cloud is merged into the parent .opa file, using
            // absolute paths.
            File[] opaFiles = RuttingDataType.getOPAFiles(pointCloudFile);
            Message.print("MergeRutting", "Number of Orbit Point Cloud attribute files to use : " + opaFiles.length);
            for (int i = 0; i < opaFiles.length; i++) {
                File opaFile = opaFiles[i];
                Message.print("MergeRutting", "Orbit Point Cloud attribute file : " + opaFile.getAbsolutePath());
                attributeFiles.add(opaFile.getAbsolutePath());
            }

            //Output file
            File parentOPAFile = RuttingDataType.getParentOPAFile(pointCloudFile);

            //Merge the rutting data type (opa files)
            OPCFile.mergeAttributeFilesFloat4(pointCloudFile.getPath(), attributeFiles,
                    parentOPAFile.getAbsolutePath(), monitor);
            Message.print("MergeRutting", "-- Merging the rutting projects are done --");
            return true;
        } catch (Exception e) {
            Message.printError("MergeRutting", e, "Error while mergin rutting projects");
            return false;
        }
    }

    /**
     * Run the merging of rutting projects
     */
    public void run() {
        try {
            //Start merging
            merging = true;

            //Update the Control Panel
            controlPanel.enabledComponents();

            // merge
            boolean b = merge(dataSet, monitor);

            //Cancelled or finished
            if (b) {
                // Cancellation is checked only when the merge returned true.
                if (monitor.shouldCancel()) controlPanel.cancelledMerging();
                else controlPanel.finishedMerging();
            } else controlPanel.failedMerging();

            //Stop merging
            merging = false;

            //Update the Control Panel
            controlPanel.enabledComponents();
            controlPanel.refreshTab();
            controlPanel.renderViewers(true);
        } catch (Exception e) {
            Message.printError("MergeRutting", e, "Error while merging");
            // Cleared on exception as well, so isMerging does not stay true after an error.
            merging = false;
        }
    }

    /**
     * Start the merging of rutting projects
     */
    public void startMerge() {
        // No check of isMerging is made here and the thread is unnamed. Callers must avoid
        // starting a second merge.
        new Thread(this).start();
    }
}
