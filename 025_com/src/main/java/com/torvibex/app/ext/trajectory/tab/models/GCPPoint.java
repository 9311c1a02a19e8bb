/*
 * Holds a GCP with its horizontal graph position and a distance, and draws it as a short
 * horizontal tick. The tick's color shows whether the adjustment accepts the control point. The
 * constructor does not set the vertical position, so it stays 0 until setY is called, and draw
 * uses whatever value is held.
 */
package com.torvibex.app.ext.trajectory.tab.models;

import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.tab.GraphViewport;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Representation of a GCP point in the graphic, with its distance.
 */
public class GCPPoint {
    //GCP initial coordinates
    private GCP gcp;

    private int x;
    private int y;
    private double distance;

    public GCPPoint(GCP gcp, int x, double distance) {
        this.gcp = gcp;
        this.x = x;
        this.distance = distance;
    }

    public GCP getGCP() {
        return gcp;
    }

    public double getDistance() {
        return distance;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void draw(ControlCenterAdjustment controlCenterAdjustment, Graphics2D g, double scaleX, int height) {
        Color colorSave = g.getColor();
        Stroke strokeSave = g.getStroke();
        // Graph positions become panel pixels through GraphViewport, using the horizontal scale
        // and the graph height.
        int xi = GraphViewport.getXValue(x, scaleX);
        int yi = GraphViewport.getYValue(y, height);
        g.setStroke(GraphViewport.GCP_POINTS_STROKE);
        //Is the GCP accepted by the adjustment?
        if (controlCenterAdjustment.isPointOK(gcp.getControlPoint())) {
            g.setColor(GraphViewport.GCP_POINTS_COLOR_OK);
        } else {
            g.setColor(GraphViewport.GCP_POINTS_COLOR_NOK);
        }
        // The tick runs from three pixels left to three pixels right of the converted position.
        g.drawLine(xi - 3, yi, xi + 3, yi);
        g.setColor(colorSave);
        g.setStroke(strokeSave);
    }
}
