package com.torvibex.app.ext.trajectory.tab.models;

import com.torvibex.app.ext.panorama.datatype.LayerTrajectory;
import com.torvibex.app.ext.trajectory.tab.GraphViewport;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;

import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Initial representation of the trajectory's segment.
 * It is drawn with a gradient between the colors of its two ends.
 */
public class TrajectoryOriginal {
    // Position of trajectorieOriginal
    private int x1;
    private int y1;
    private int x2;
    private int y2;

    //Colors at each end of the segment
    private Color startColor;
    private Color endColor;
    //Reference to the trajectory from which this part is created
    private TrajectoryLine trajectoryLine;

    public TrajectoryOriginal(int x1, int y1, int x2, int y2, Color startColor, Color endColor, TrajectoryLine trajectoryLine) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.startColor = startColor;
        this.endColor = endColor;
        this.trajectoryLine = trajectoryLine;
    }

    /**
     * Test if the horizontal position is inside the segment or not
     */
    public boolean inside(int ox, double scaleX) {
        int xi1 = GraphViewport.getXValue(x1, scaleX);
        int xi2 = GraphViewport.getXValue(x2, scaleX);
        // The range is half-open: where two segments share an end pixel, only the one starting
        // there claims it. The result is always false if the scaled start is not left of the
        // scaled end.
        if (ox >= xi1 && ox < xi2) {
            return true;
        }
        return false;
    }

    /**
     * Get the relative position of the horizontal position along the segment.
     * 
     * @param ox Horizontal position
     * @param scaleX Horizontal scale
     */
    public double getPercent(int ox, double scaleX) {
        // Unrounded positions keep the fraction exact: ends 10 and 30 with ox 15 give 0.25. Points
        // outside give values below 0 or above 1; equal ends give a non-finite result.
        double xi1 = GraphViewport.getXValueDouble(x1, scaleX);
        double xi2 = GraphViewport.getXValueDouble(x2, scaleX);
        return (ox - xi1) / (xi2 - xi1);
    }

    /**
     * Return the trajectory if the segment is included in the zone or
     * crosses one of its bounds.
     * 
     * @param minX. Initial position.
     * @param maxX. Final position
     * @param scaleX. Horizontal scale used by view graphic
     */
    public TrajectoryLine inside(int minX, int maxX, double scaleX) {
        int xi1 = GraphViewport.getXValue(x1, scaleX);
        int xi2 = GraphViewport.getXValue(x2, scaleX);
        // Matches a segment fully inside the zone, one crossing maxX (including one spanning the
        // whole zone), or one crossing minX; anything else gives null.
        if ((xi1 >= minX && xi1 <= maxX) && (xi2 >= minX && xi2 <= maxX)) {
            return trajectoryLine;
        } else {
            if (xi1 <= maxX && xi2 > maxX) {
                return trajectoryLine;
            } else {
                if (xi1 <= minX && xi2 > minX) {
                    return trajectoryLine;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Create a GradientPaint object according to the coordinates and the colors
     */
    public GradientPaint getGradient(float x1, float y1, Color color1, float x2, float y2, Color color2) {
        return new GradientPaint(x1, y1, color1, x2, y2, color2);
    }

    /**
     * Return the parent trajectory.
     */
    public TrajectoryLine getTrajectoryLine() {
        return trajectoryLine;
    }

    /**
     * Draw the trajectory's part using the colors defined on each side of
     * the segment and according to the predefined transparency level
     * 
     * @param scaleX Horizontal scale
     * @param height Height of the graphic
     */
    public void draw(Graphics2D g2, LayerTrajectory.RenderParameters renderParameters, double scaleX, int height) {
        Color colorSave = g2.getColor();
        Composite compositeSave = g2.getComposite();
        Stroke strokeSave = g2.getStroke();
        g2.setStroke(GraphViewport.TRAJECTORY_ORIGINAL_STROKE);
        g2.setComposite(GraphViewport.TRAJECTORY_ORIGINAL_COMPOSITE);
        int xi1 = GraphViewport.getXValue(x1, scaleX);
        int xi2 = GraphViewport.getXValue(x2, scaleX);
        int yi1 = GraphViewport.getYValue(y1, height);
        int yi2 = GraphViewport.getYValue(y2, height);
        // The gradient is anchored on the segment's ends, so the color runs from startColor to
        // endColor along the line.
        GradientPaint gradient = getGradient(xi1, yi1, startColor, xi2, yi2, endColor);
        g2.setPaint(gradient);
        g2.drawLine(xi1, yi1, xi2, yi2);
        // setColor also replaces the gradient paint, so restoring the color leaves a plain paint
        // for the caller.
        g2.setColor(colorSave);
        g2.setComposite(compositeSave);
        g2.setStroke(strokeSave);
    }
}
