/*
 * Runs one adjustment on a trajectory dataset according to its mode, passing the flag false where
 * ExecuteLocations passes true. "Adjust" builds a TAdjustments from the single adjustment and runs
 * AdjustedDataSet.adjust. If the output file then exists, it also runs AdjustedTrajectory.adjust
 * to write the TA-DX/TA-DY/TA-DZ offsets into that file. "Remove" runs RemovedDataSet.remove.
 */
package com.torvibex.app.ext.trajectory.adjustment.execute;

import com.torvibex.app.ext.panorama.util.consolidation.AdjustedDataSet;
import com.torvibex.app.ext.panorama.util.consolidation.RemovedDataSet;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;

/**
 * Execute Adjustment for Traj Adjustment
 */
public final class ExecuteTrajectory {

    // Courant adjustment
    private TAdjustment adjustment;

    // Trajectory input path
    private String inputPath;

    // Trajectory output path
    private String outputPath;

    // Progress monitor
    private ProgressMonitor monitor;

    public ExecuteTrajectory(TAdjustment adjustment, String inputPath, String outputPath, ProgressMonitor monitor) {
        this.adjustment = adjustment;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.monitor = monitor;
    }

    public final boolean execute() {
        try {
            String mode = adjustment.getMode();
            if (mode.equalsIgnoreCase("Adjust")) {
                TAdjustments adjustments = new TAdjustments(adjustment);
                AdjustedDataSet.adjust(adjustments, inputPath, outputPath, false, monitor);
                // Apply it, if any
                File file = new File(outputPath);
                // The second pass opens outputPath, so it is skipped when the first call left no
                // file there. The same TAdjustments instance feeds both calls.
                if (file.exists()) {
                    AdjustedTrajectory.adjust(adjustments, outputPath, monitor);
                }
                return true;
            } else if (mode.equalsIgnoreCase("Remove")) {
                TAdjustments adjustments = new TAdjustments(adjustment);
                RemovedDataSet.remove(adjustments, inputPath, outputPath, false, monitor);
                return true;
            } else {
                Message.printError("ExecuteTrajectory", "Wrong adjustment mode : " + mode);
                // Any mode other than Adjust or Remove, in any letter case, is reported and
                // returns false without doing any work. Exceptions, including one from a null
                // mode, are logged below and also give false.
                return false;
            }
        } catch (Exception e) {
            Message.printError("ExecuteTrajectory", e, "Error while executing trajectory");
            return false;
        }
    }
}
