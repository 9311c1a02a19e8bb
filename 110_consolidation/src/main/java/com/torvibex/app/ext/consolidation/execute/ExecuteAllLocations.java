package com.torvibex.app.ext.consolidation.execute;

import com.torvibex.app.ext.mapping.util.GeoreferenceObject;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;

/**
 * Writes the consolidated photo locations of a camera of a Mapping Resource: the photos taken in
 * removed segments and those marked to be deleted go, those taken in adjusted segments are moved
 * by the adjustment at their time; with a georeference, all locations are then transformed by it.
 */
public final class ExecuteAllLocations {

    private final TAdjustments adjustments;
    private final GeoreferenceObject georeference;
    private final ArrayList<String> deletedIds;
    private final String inputFile;
    private final String outputFile;
    private final ProgressMonitor monitor;

    /**
     * Makes the execute.
     *
     * @param adjustments  The adjustments, or null.
     * @param georeference The georeference, or null.
     * @param deletedIds   The ids of the photos deleted, or null.
     * @param inputFile    The locations file read.
     * @param outputFile   The locations file written.
     * @param monitor      The progress monitor, or null.
     */
    public ExecuteAllLocations(TAdjustments adjustments, GeoreferenceObject georeference, ArrayList<String> deletedIds,
                               String inputFile, String outputFile, ProgressMonitor monitor) {
        this.adjustments = adjustments;
        this.georeference = georeference;
        this.deletedIds = deletedIds;
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.monitor = monitor;
    }

    /**
     * Writes the consolidated locations.
     *
     * @return True when the file was written.
     */
    public boolean execute() {
        return ExecuteAllTrajectories.write(adjustments, georeference, deletedIds, inputFile, outputFile, true, monitor);
    }
}
