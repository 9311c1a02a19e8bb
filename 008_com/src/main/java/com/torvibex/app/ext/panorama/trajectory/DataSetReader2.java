package com.torvibex.app.ext.panorama.trajectory;

import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

/**
 * Reader of the current trajectory layout: the trajectory file of a project stays beside the CSV
 * file it was imported from, and both carry the CRS of the import in their descriptors, so a
 * later import of the same CSV keeps it.
 */
public final class DataSetReader2 extends DataSetReader {

    /**
     * Open a trajectory dataset file.
     * @param fileName the file
     * @throws Exception when no driver reads the file or reading fails
     */
    public DataSetReader2(String fileName) throws Exception {
        super(fileName);
    }

    /**
     * Write a trajectory imported from a CSV file to a trajectory file and record the CRS of the
     * import for both files.
     * @param fileName the trajectory file
     * @param csvFileName the CSV file the trajectory was read from
     * @param trajectory the trajectory
     * @param crs the CRS of the coordinates (may be null: the CRS of the trajectory is used)
     * @param monitor progress monitor (may be null)
     * @throws Exception when a file cannot be written
     */
    public static void writeToFile(String fileName, String csvFileName, Trajectory trajectory, String crs, ProgressMonitor monitor) throws Exception {
        /* The trajectory takes the CRS of the import when it has none. */
        if (trajectory.getCRS() == null) {
            trajectory.setCRS(crs);
        }
        DataSetReader.writeToFile(fileName, trajectory, monitor);
        if (monitor != null && monitor.shouldCancel()) {
            return;
        }
        String useCRS = (crs != null) ? crs : trajectory.getCRS();
        if (useCRS != null) {
            /* Both files carry the CRS, the CSV so that a re-import finds it. */
            DataSetCRS.setResourceCRS(fileName, useCRS);
            DataSetCRS.setResourceCRS(csvFileName, useCRS);
        }
        Message.print("DataSetReader2", "Trajectory of '" + csvFileName + "' written to '" + fileName + "' (CRS " + useCRS + ")");
    }
}
