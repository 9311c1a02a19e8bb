package com.torvibex.orbitx.interactive.path3D.publics;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.interactive.path3D.PathComponent;

/**
 * Told when the path of a {@link PathComponent} has changed; also checks the GPS times of
 * trajectory parts.
 */
public interface IPathListener {

    /**
     * The path dataset has changed.
     * @param component the path component
     * @param dataSet the path dataset (null when there is no path)
     * @param drawThickness true when the thickness of the path must be drawn
     * @param thickness thickness of the path (0 when not given)
     */
    void changedDataSet(PathComponent component, I_DataSet dataSet, boolean drawThickness, double thickness);

    /**
     * Check a pair of GPS times of a trajectory part.
     * @param component the path component
     * @param startTimestamp GPS time at the start
     * @param endTimestamp GPS time at the end
     * @return true when the times are invalid (the part is left out)
     */
    boolean checkTimestamp(PathComponent component, double startTimestamp, double endTimestamp);

    /**
     * Show or hide the selection of the trajectory on the map.
     * @param component the path component
     * @param selected true to show the selection
     */
    void selectTrajectory(PathComponent component, boolean selected);
}
