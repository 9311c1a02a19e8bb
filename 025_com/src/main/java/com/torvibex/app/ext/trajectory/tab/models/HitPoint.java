package com.torvibex.app.ext.trajectory.tab.models;

import com.torvibex.app.ext.trajectory.tab.GraphViewport;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;

/**
 * Representation of a hit point in the graphic.
 * The point is displayed as a circle with a diameter of 8.
 */
public class HitPoint {
    //Coordinates of the point to display
    private int x;
    private int y;
    //The trajectory when the hit is added
    private TrajectoryLine trajectoryLine;

    /**
     * The trajectory is not set here; getTrajectoryLine returns null until setTrajectoryLine is
     * called.
     */
    public HitPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setTrajectoryLine(TrajectoryLine trajectoryLine) {
        this.trajectoryLine = trajectoryLine;
    }

    public TrajectoryLine getTrajectoryLine() {
        return trajectoryLine;
    }

    /**
     * Draw the hit, outlined and then filled.
     */
    public void draw(Graphics2D g2, double scaleX, int height) {
        Color colorSave = g2.getColor();
        Composite compositeSave = g2.getComposite();
        int xi = GraphViewport.getXValue(x, scaleX);
        int yi = GraphViewport.getYValue(y, height);
        g2.setColor(GraphViewport.HIT_POINTS_COLOR_OUTLINE);
        int ovalSize = 8;
        // Offsetting by half the size centres the circle on the point, so it spans xi - 4 to xi +
        // 4.
        int halfOvalSize = ovalSize / 2;
        g2.drawOval(xi - halfOvalSize, yi - halfOvalSize, ovalSize, ovalSize);
        // The composite is switched after the outline, so only the fill uses it; the outline keeps
        // the caller's composite.
        g2.setComposite(GraphViewport.HIT_POINTS_COMPOSITE);
        g2.setColor(GraphViewport.HIT_POINTS_COLOR_FILL);
        g2.fillOval(xi - halfOvalSize, yi - halfOvalSize, ovalSize, ovalSize);
        g2.setColor(colorSave);
        g2.setComposite(compositeSave);
    }
}
