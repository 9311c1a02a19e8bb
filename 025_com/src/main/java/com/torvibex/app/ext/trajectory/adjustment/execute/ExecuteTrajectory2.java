/*
 * Removes a ready set of trajectory adjustments from a trajectory dataset by passing them, with
 * the flag false, to RemovedDataSet.remove. No mode is checked.
 */
package com.torvibex.app.ext.trajectory.adjustment.execute;

import com.torvibex.app.ext.panorama.util.consolidation.RemovedDataSet;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

/**
 * Execute Adjustment for TrajAttr Remove Adjustment
 */
public final class ExecuteTrajectory2 {

    // Courant adjustments
    private TAdjustments adjustments;

    // Trajectory input path
    private String inputPath;

    // Trajectory output path
    private String outputPath;

    // Progress monitor
    private ProgressMonitor monitor;

    public ExecuteTrajectory2(TAdjustments adjustments, String inputPath, String outputPath, ProgressMonitor monitor) {
        this.adjustments = adjustments;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.monitor = monitor;
    }

    /**
     * Returns true if remove completes. Any exception is logged with its cause and turned into
     * false rather than rethrown.
     */
    public final boolean execute() {
        try {
            RemovedDataSet.remove(adjustments, inputPath, outputPath, false, monitor);
            return true;
        } catch (Exception e) {
            Message.printError("ExecuteTrajectory2", e, "Error while executing trajectory 2");
            return false;
        }
    }
}
