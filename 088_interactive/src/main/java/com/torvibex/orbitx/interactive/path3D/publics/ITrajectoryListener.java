package com.torvibex.orbitx.interactive.path3D.publics;

import com.torvibex.orbitx.interactive.path3D.model.AreaTrajectoryObject;
import com.torvibex.orbitx.interactive.path3D.model.DataSetPathLine;

import java.util.ArrayList;

/**
 * Gives the trajectories a path can be built from.
 */
public interface ITrajectoryListener {

    /** Return true when trajectory lines are available. */
    boolean hasTrajectories();

    /**
     * Get the trajectory lines.
     * @param selectedOnly true to get only the lines that pass the GPS-time selection
     * @return lines (may be null)
     */
    ArrayList<DataSetPathLine> getDataSetPathLines(boolean selectedOnly);

    /** Return true when trajectories of areas are available. */
    boolean hasAreaTrajectoryObjects();

    /** Get the trajectories of the areas (may be null). */
    ArrayList<AreaTrajectoryObject> getAreaTrajectoryObjects();
}
