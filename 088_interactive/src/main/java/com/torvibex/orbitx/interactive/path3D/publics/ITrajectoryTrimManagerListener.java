package com.torvibex.orbitx.interactive.path3D.publics;

import com.torvibex.orbit.core.object.spatial.SpatialLine;

import java.io.File;

/**
 * Gives a {@link com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager} the trajectory
 * to trim and where the trimmed areas go.
 */
public interface ITrajectoryTrimManagerListener {

    /** Get the trim type (the trim values of a type are shared). */
    int getTrimType();

    /** Get the directory where the trajectory areas are saved (null to save none). */
    File getDirectoryToSaveAreas();

    /** Get the trajectory (null when there is none). */
    SpatialLine getTrajectoryLine();

    /** Get the CRS of the trajectory. */
    String getTrajectoryCRS();
}
