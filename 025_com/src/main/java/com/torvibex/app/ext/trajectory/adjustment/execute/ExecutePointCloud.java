/*
 * Applies one adjustment to a point cloud in "Adjust" mode. It first copies the input's
 * write-options sidecar next to the output, then runs OPCTrajectory.adjustPart for the 3D
 * translation, and then copies the input's .olg sidecar next to the output and, when present, next
 * to the matching combined.ocp file. A copy happens only when its source exists and its target
 * does not, so files already at the output are never overwritten. Any other mode returns true
 * without touching files.
 */
package com.torvibex.app.ext.trajectory.adjustment.execute;

import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.tool.trajectory.OPCTrajectory;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;

/**
 * Execute Adjustment for PointCloud Adjustment
 */
public final class ExecutePointCloud {

    // Point cloud reader
    private PointCloudReaderMR pointCloudReader;

    // Point cloud relative path
    private String relativePath;

    // Point cloud output path
    private String outputPath;

    // Courant pointCloud adjustment
    private TAdjustment adjustment;

    // Progress monitor
    private ProgressMonitor monitor;

    public ExecutePointCloud(PointCloudReaderMR pointCloudReader, String inputPath, String outputPath, TAdjustment adjustment, ProgressMonitor monitor) {
        this.pointCloudReader = pointCloudReader;
        // Only the file name of inputPath is kept, prefixed with "./". For example,
        // "/data/run1.ocp" becomes "./run1.ocp", which is what adjustPart receives.
        relativePath = "./" + (new File(inputPath)).getName();
        this.outputPath = outputPath;
        this.adjustment = adjustment;
        this.monitor = monitor;
    }

    public final boolean execute() {
        try {
            String mode = adjustment.getMode();
            if (mode.equalsIgnoreCase("Adjust")) {

                // Copy the write options file
                String fileName = pointCloudReader.getFileName();
                String output = outputPath;
                File fx = new File(fileName);
                if (fx.exists()) {
                    // Each sidecar name is element 1 of Files.split3 of the path plus a fixed
                    // suffix. The source is looked up in the reader file's folder, and the copy
                    // goes into the output file's folder.
                    String split[] = Files.split3(fx.getPath());
                    String name = split[1] + ".write.options.ini";
                    File dx = fx.getParentFile();
                    File wopts = new File(dx, name);
                    if (wopts.exists()) {
                        File fy = new File(output);
                        split = Files.split3(fy.getPath());
                        name = split[1] + ".write.options.ini";
                        dx = fy.getParentFile();
                        File wopty = new File(dx, name);
                        // An existing target is kept, so rerunning into the same output leaves an
                        // earlier options file in place.
                        if (!wopty.exists()) {
                            Message.print("ExecutePointCloud", "Copy write options file : " + wopts);
                            Files.copyFile(wopts, wopty, new byte[4096]);
                        }
                    }
                }

                // 3D translation
                OPCTrajectory.adjustPart(pointCloudReader, adjustment, relativePath, outputPath, monitor);

                // Copy the olg file
                fileName = pointCloudReader.getFileName();
                output = outputPath;
                fx = new File(fileName);
                if (fx.exists()) {
                    String split[] = Files.split3(fx.getPath());
                    String name = split[1] + ".olg";
                    File dx = fx.getParentFile();
                    File olg = new File(dx, name);
                    if (olg.exists()) {
                        File fy = new File(output);
                        split = Files.split3(fy.getPath());
                        name = split[1] + ".olg";
                        dx = fy.getParentFile();
                        File olgy = new File(dx, name);
                        if (!olgy.exists()) {
                            Message.print("ExecutePointCloud", "Copy olg file : " + olg);
                            Files.copyFile(olg, olgy, new byte[4096]);
                        }

                        // Copy the combined olg file
                        String comboc = Files.replaceExtension(fy.getPath(), "combined.ocp");
                        File fty = new File(comboc);
                        if (fty.exists()) {
                            String foc = Files.replaceExtension(fty.getPath(), ".olg");
                            File ftc = new File(foc);
                            if (!ftc.exists()) {
                                Message.print("ExecutePointCloud", "Copy combined olg file : " + olg);
                                Files.copyFile(olg, ftc, new byte[4096]);
                            }
                        }
                    }
                }

                // Returns true even when no sidecar was found. Only an exception, logged below,
                // yields false.
                return true;
            } else {
                return true;
            }
        } catch (Exception e) {
            Message.printError("ExecutePointCloud", e, "Error while executing point cloud");
            return false;
        }
    }
}
