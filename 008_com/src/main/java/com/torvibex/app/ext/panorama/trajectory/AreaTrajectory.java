package com.torvibex.app.ext.panorama.trajectory;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbitx.driver.ovt.OVTDataSet;
import com.torvibex.orbitx.interactive.path3D.model.AreaTrajectoryObject;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;

/**
 * The trajectories of the areas of a run: each continuous part of the simplified trajectory of
 * the run is the trajectory of one area.
 */
public final class AreaTrajectory {

    private AreaTrajectory() {
    }

    /**
     * Make sure a project has its simplified trajectory file, creating it from the trajectory
     * of the run, else from its photo positions.
     * @param project the project (null does nothing)
     * @param monitor progress monitor (may be null)
     * @return true when the file exists afterwards
     */
    public static boolean checkDataSet(Project project, ProgressMonitor monitor) {
        if (project == null) {
            return false;
        }
        try {
            File file = project.getSimplifiedTrajectoryFile();
            if (file.exists()) {
                return true;
            }
            Message.print("AreaTrajectory", "Creating the missing simplified trajectory '" + file + "'");
            if (SimplifiedTrajectory.createSimplifiedTrajectory(project, monitor)) {
                return true;
            }
            return SimplifiedTrajectory.createFromPhotoPositions(project, monitor);
        } catch (Exception exception) {
            Message.printError("AreaTrajectory", exception, "Error while checking the simplified trajectory");
            return false;
        }
    }

    /**
     * Get the trajectories of the areas of a project.
     * @param project the project (may be null)
     * @return one object a part of the simplified trajectory (empty without project or file)
     */
    public static ArrayList<AreaTrajectoryObject> getAreaTrajectoryObjects(Project project) {
        ArrayList<AreaTrajectoryObject> result = new ArrayList<AreaTrajectoryObject>();
        if (project == null) {
            return result;
        }
        try {
            File file = project.getSimplifiedTrajectoryFile();
            if (!file.exists()) {
                return result;
            }
            OVTDataSet dataSet = new OVTDataSet(file.getPath());
            try {
                String crs = dataSet.getCRS();
                for (SpatialLine line : SimplifiedTrajectory.readLines(dataSet)) {
                    result.add(new AreaTrajectoryObject(crs, line));
                }
            } finally {
                dataSet.close();
            }
        } catch (Exception exception) {
            Message.printError("AreaTrajectory", exception, "Error while reading the area trajectories");
        }
        return result;
    }

    /**
     * Tell if a project has area trajectories.
     * @param project the project (may be null)
     * @return true when its simplified trajectory holds at least one part
     */
    public static boolean hasAreaTrajectoryObjects(Project project) {
        return !getAreaTrajectoryObjects(project).isEmpty();
    }
}
