package com.torvibex.app.ext.trajectory.tab.models;

import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.gcp.model.ControlPoint;
import com.torvibex.app.ext.trajectory.tab.GraphViewport;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Representation of a GCP in the graphic
 */
public class GCP {
    //Position to draw
    private int xPosition;

    // Trajectory and position of the point
    private TrajectoryLine trajectoryLine;
    private OPoint3D point3D;

    // Time of measured point
    private double time;

    // ControlPoint
    private ControlPoint controlPoint;

    /**
     * The drawing position is not set here; it stays 0 until setX is called.
     */
    public GCP(TrajectoryLine trajectoryLine, OPoint3D point3D, ControlPoint controlPoint, double time) {
        this.trajectoryLine = trajectoryLine;
        this.point3D = point3D;
        this.controlPoint = controlPoint;
        this.time = time;
    }

    public int getX() {
        return xPosition;
    }

    public void setX(int x) {
        this.xPosition = x;
    }

    public TrajectoryLine getTrajectoryLine() {
        return trajectoryLine;
    }

    /**
     * Return the point reprojected from the CRS of its trajectory to the given CRS.
     * @param targetCRS Target CRS.
     */
    public OPoint3D getProjectionPoint(String targetCRS) {
        // The stored point stays in its trajectory's CRS; each call builds a new reprojected
        // point.
        String sourceCRS = trajectoryLine.getCRS();
        Coord3dDouble sourcePoint = new Coord3dDouble(point3D.getX(),point3D.getY(),point3D.getZ());
        Coord3dDouble targetPoint = ControlCenterAdjustment.transformCoordinate(sourcePoint, sourceCRS, targetCRS);
        return new OPoint3D(targetPoint.getX(), targetPoint.getY(), targetPoint.getZ(), false);
    }

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    public double getTimeGCP() {
        return time;
    }

    /**
     * Return the identifier of the GCP
     */
    public String getIdGcp() {
        return controlPoint.getId();
    }

    /**
     * Return if the point has been measured or not
     */
    public boolean isMeasured() {
        // A GCP counts as measured exactly when its control point has a measured position.
        if (controlPoint.getMeasuredPosition() == null) {
            return false;
        }
        return true;
    }

    /**
     * Return true if the horizontal position is within the drawn GCP line
     */
    public boolean inside(int ox, double scaleX) {
        // The hit zone is 4 pixels wide and half-open around the scaled position: x 100 accepts 98
        // to 101.
        int x = GraphViewport.getXValue(xPosition, scaleX);
        if (ox >= x - 2 && ox < x + 2) {
            return true;
        }
        return false;
    }

    /**
     * Draw the GCP
     */
    public void draw(ControlCenterAdjustment controlCenterAdjustment, Graphics2D g, double scaleX, int height, boolean gcpPresent) {
        Color colorSave = g.getColor();
        Stroke strokeSave = g.getStroke();
        // gcpPresent picks the pass. True draws the selected GCP, measured or not, or else a
        // measured one; false draws only unmeasured ones. The selected style wins over the
        // measured style.
        if (gcpPresent) {
            // Identify if it is a selected GCP
            if (controlCenterAdjustment.isPointSelected(getIdGcp())) {
                g.setStroke(GraphViewport.GCP_STROKE_SELECTED);
                g.setColor(GraphViewport.GCP_COLOR_SELECTED);
                int x = GraphViewport.getXValue(xPosition, scaleX);
                g.drawLine(x, 0, x, height);
            } else {
                // Only measured GCPs are drawn here
                if (isMeasured()) {
                    g.setStroke(GraphViewport.GCP_STROKE);
                    g.setColor(GraphViewport.GCP_COLOR);
                    int x = GraphViewport.getXValue(xPosition, scaleX);
                    g.drawLine(x, 0, x, height);
                }
            }
        } else {
            // Only GCPs not measured are drawn here
            if (!isMeasured()) {
                g.setStroke(GraphViewport.GCP_STROKE_NOT_MEASURED);
                g.setColor(GraphViewport.GCP_COLOR_NOT_MEARSURED);
                int x = GraphViewport.getXValue(xPosition, scaleX);
                g.drawLine(x, 0, x, height);
            }
        }
        // Color and stroke are restored so shapes drawn after this one keep the caller's settings.
        g.setColor(colorSave);
        g.setStroke(strokeSave);
    }
}
