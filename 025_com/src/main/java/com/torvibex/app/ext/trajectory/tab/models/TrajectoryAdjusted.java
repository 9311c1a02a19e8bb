/*
 * Draws one adjusted segment of the trajectory as a straight line between two graph points. The
 * points are converted to panel pixels through GraphViewport, using the horizontal scale and the
 * graph height. Stroke, composite and color are set for the line, and all three are restored
 * before returning, so the caller's graphics state is unchanged.
 */
package com.torvibex.app.ext.trajectory.tab.models;

import com.torvibex.app.ext.trajectory.tab.GraphViewport;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Representation of the segment where the trajectory is adjusted.
 */
public class TrajectoryAdjusted {
    // Position to draw the adjusted
    private int x1;
    private int y1;
    private int x2;
    private int y2;

    public TrajectoryAdjusted(int x1, int y1, int x2, int y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public void draw(Graphics2D g2, double scaleX, int height) {
        Color colorSave = g2.getColor();
        Composite compositeSave = g2.getComposite();
        Stroke strokeSave = g2.getStroke();
        g2.setStroke(GraphViewport.TRAJECTORY_ADJUSTED_STROKE);
        // The composite stays in force until it is restored, so it also applies to the color
        // chosen below.
        g2.setComposite(GraphViewport.ADJUSTED_TRAJECTORY_COMPOSITE);
        int xi1 = GraphViewport.getXValue(x1, scaleX);
        int xi2 = GraphViewport.getXValue(x2, scaleX);
        int yi1 = GraphViewport.getYValue(y1, height);
        int yi2 = GraphViewport.getYValue(y2, height);
        g2.setColor(GraphViewport.ADJUSTED_TRAJECTORY_COLOR);
        g2.drawLine(xi1, yi1, xi2, yi2);
        g2.setColor(colorSave);
        g2.setComposite(compositeSave);
        g2.setStroke(strokeSave);
    }
}
