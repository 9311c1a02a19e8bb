package com.torvibex.orbitx.interactive.path3D.publics;

import com.torvibex.detection.util.trim.TrimDetection;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimComponent;

/**
 * Told when the trim values of a {@link TrajectoryTrimComponent} change.
 */
public interface ITrajectoryTrimListener {

    /**
     * A trim value is being changed.
     * @param component the trim component
     * @param option name of the trim value
     */
    void changedTrimSlider(TrajectoryTrimComponent component, String option);

    /**
     * A trim value got the focus.
     * @param component the trim component
     * @param option name of the trim value
     */
    void focusedTrimSlider(TrajectoryTrimComponent component, String option);

    /**
     * Get the current trim detection (null when there is no project).
     * @param component the trim component
     */
    TrimDetection getTrimDetection(TrajectoryTrimComponent component);

    /**
     * A trim value was changed: the trajectory bands must be calculated again.
     * @param component the trim component
     * @param option name of the trim value
     */
    void refreshTrajectoryBands(TrajectoryTrimComponent component, String option);
}
