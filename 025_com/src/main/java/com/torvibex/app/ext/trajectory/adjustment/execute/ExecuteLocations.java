/*
 * Runs one trajectory adjustment on a locations dataset according to its mode. "Adjust" (in any
 * letter case) wraps the single adjustment in a TAdjustments and passes it to
 * AdjustedDataSet.adjust. "Remove" does the same with RemovedDataSet.remove. Both calls pass the
 * flag true, where ExecuteTrajectory passes false.
 */
package com.torvibex.app.ext.trajectory.adjustment.execute;

import com.torvibex.app.ext.panorama.util.consolidation.AdjustedDataSet;
import com.torvibex.app.ext.panorama.util.consolidation.RemovedDataSet;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

/**
 * Execute Adjustment for Traj Simple Adjustment
 */
public final class ExecuteLocations {

    // Courant adjustment
    private TAdjustment adjustment;

    // Trajectory input path
    private String inputPath;

    // Trajectory output path
    private String outputPath;

    // Progress monitor
    private ProgressMonitor monitor;

    /**
     * Stores the arguments as given; nothing runs until execute is called.
     */
    public ExecuteLocations(TAdjustment adjustment, String inputPath, String outputPath, ProgressMonitor monitor) {
        this.adjustment = adjustment;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.monitor = monitor;
    }

    /**
     * Returns true only when the chosen call completes without throwing. An unknown mode is
     * reported and gives false. Any exception, including one caused by a null mode or a null
     * adjustment, is logged and also gives false.
     */
    public final boolean execute() {
        try {
            String mode = adjustment.getMode();
            if (mode.equalsIgnoreCase("Adjust")) {
                TAdjustments adjustments = new TAdjustments(adjustment);
                AdjustedDataSet.adjust(adjustments, inputPath, outputPath, true, monitor);
                return true;
            } else if (mode.equalsIgnoreCase("Remove")) {
                TAdjustments adjustments = new TAdjustments(adjustment);
                RemovedDataSet.remove(adjustments, inputPath, outputPath, true, monitor);
                return true;
            } else {
                Message.printError("ExecuteLocations", "Wrong adjustment mode : " + mode);
                return false;
            }
        } catch (Exception e) {
            Message.printError("ExecuteLocations", e, "Error while executing locations");
            return false;
        }
    }
}
