package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.StatusList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

/**
 * Processes the imagery of a consolidated Mapping Resource (second consolidation) from one of
 * its source runs: the run's photos appear in the consolidated project with the run's prefix
 * ("prefix_photoId", the prefix keyed by the run's directory name), and only the photos of the
 * given camera directory are processed.
 */
public final class ProcessImageryConsolidation2 {

    private ProcessImageryConsolidation2() {
    }

    /**
     * Process the imagery that a source run gave to a consolidated project.
     *
     * @param target        The consolidated project.
     * @param source        The source run.
     * @param statusList    Receives one status per processed image.
     * @param errorList     Receives the problems.
     * @param monitor       The progress monitor, or null.
     * @param blurring      Apply the blurring of the run.
     * @param directoryName The camera directory of the consolidated project, or null for all.
     * @param quality       The JPEG quality.
     * @param properties    The consolidation properties.
     * @param prefixes      The prefixes of the runs' photo ids, by run directory name, or null.
     */
    public static void processAll(Project target, Project source, StatusList statusList, StatusList errorList, ProgressMonitor monitor,
                                  boolean blurring, String directoryName, int quality, Properties properties, HashMap<String, String> prefixes) {
        String prefix = (prefixes == null) ? null : prefixes.get(source.getProjectDirectory().getName());
        String directory = (directoryName == null || directoryName.trim().length() == 0) ? null : directoryName;
        ProcessImageryConsolidation.processAll(target, source, statusList, errorList, monitor, blurring,
            new HashSet<String>(), prefix, directory, quality);
    }
}
