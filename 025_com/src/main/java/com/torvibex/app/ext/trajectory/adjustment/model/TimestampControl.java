/*
 * Links a ground control point to a timestamp, the trajectory segment it was matched to and its
 * projected point on that segment. The fields are set once in the constructor and only read
 * afterwards.
 */
package com.torvibex.app.ext.trajectory.adjustment.model;

import com.torvibex.app.ext.trajectory.gcp.model.ControlPoint;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;

public final class TimestampControl {


    private ControlPoint controlPoint;
    private double timestamp;
    private TrajectoryLine trajectoryLine;
    /**
     * The point on the trajectory where the control point was projected, kept alongside the
     * segment it lies on.
     */
    private OPoint3D projectionPoint;
    
    public TimestampControl(ControlPoint controlPoint, double timestamp, TrajectoryLine trajectoryLine, OPoint3D projectionPoint) {
        this.controlPoint = controlPoint;
        this.timestamp = timestamp;
        this.trajectoryLine = trajectoryLine;
        this.projectionPoint = projectionPoint;
    }

    public final ControlPoint getControlPoint() {
        return controlPoint;
    }

    public final double getTimestamp() {
        return timestamp;
    }

    public final TrajectoryLine getTrajectoryLine() {
        return trajectoryLine;
    }

    public final OPoint3D getProjectionPoint() {
        return projectionPoint;
    }
    

}
