/*
 * Pairs a time value with the trajectory segment it falls on, so a time can be drawn as a mark on
 * the map.
 */
package com.torvibex.app.ext.trajectory.adjustment.model;

import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;

public final class TimePosition {
    
    /**
     * Boxed Double, so it may be null; Mapcanvas2DOverlay unboxes it while drawing, which throws
     * on null.
     */
    private Double time;
    private TrajectoryLine trajectoryLine;

    public TimePosition(Double time, TrajectoryLine trajectoryLine) {
        this.time = time;
        this.trajectoryLine= trajectoryLine;
    }

    public final Double getTime() {
        return time;
    }

    public final TrajectoryLine getTrajectoryLine() {
        return trajectoryLine;
    }
    
}
