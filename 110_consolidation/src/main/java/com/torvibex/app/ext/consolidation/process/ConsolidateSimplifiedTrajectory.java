package com.torvibex.app.ext.consolidation.process;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.tool.message.Message;

import java.util.Properties;

/**
 * Makes the simplified trajectory of a consolidated Mapping Resource from its (consolidated)
 * trajectory, keeping the points a given distance apart.
 */
public final class ConsolidateSimplifiedTrajectory {

    /* The project setting of the distance between the kept points. */
    private static final String POINT_SEPARATION = "simplified.trajectory.point.separation";

    private ConsolidateSimplifiedTrajectory() {
    }

    /**
     * Writes the simplified trajectory file of a project.
     *
     * @param project         The consolidated project.
     * @param pointSeparation The least distance (metres) between the points kept.
     * @return True when the file was written.
     */
    public static boolean createSimplifiedTrajectory(Project project, double pointSeparation) {
        /* The separation is the project's for this run only; its own setting is put back after. */
        Properties properties = project.getProjectProperties();
        String own = properties.getProperty(POINT_SEPARATION);
        properties.setProperty(POINT_SEPARATION, Double.toString(pointSeparation));
        try {
            boolean written = SimplifiedTrajectory.createSimplifiedTrajectory(project, null);
            Message.print("ConsolidateSimplifiedTrajectory", "Simplified trajectory (" + pointSeparation + " m) written? " + written);
            return written;
        } finally {
            if (own == null) {
                properties.remove(POINT_SEPARATION);
            } else {
                properties.setProperty(POINT_SEPARATION, own);
            }
        }
    }
}
