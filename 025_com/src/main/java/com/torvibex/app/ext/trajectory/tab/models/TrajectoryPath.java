package com.torvibex.app.ext.trajectory.tab.models;

import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.tab.GraphViewport;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Representation of a portion of the trajectory's graph.
 */
public class TrajectoryPath {
    // Horizontal position
    private int startX;
    private int endX;

    //Could be the graph's height.
    private int height;

    /**
     * Positions are unscaled; height is in pixels and sets both the hit boxes and the fill height.
     */
    public TrajectoryPath(int startX, int endX, int height) {
        this.startX = startX;
        this.endX = endX;
        this.height = height;
    }

    /**
     * Return the horizontal position where the trajectorie start.
     * 
     * @param scaleX Scale applied
     */
    public int getX1(double scaleX) {
        return GraphViewport.getXValue(startX, scaleX);
    }

    /**
     * Return the horizontal position where the trajectories end.
     * 
     * @param scaleX Scale applied
     */
    public int getX2(double scaleX) {
        return GraphViewport.getXValue(endX, scaleX);
    }

    /**
     * Get the area of the portion that contains the point.
     * The result is the left end, the middle or the right end of the portion, or null.
     * 
     * @param point Point to locate.
     * @param scaleX Horizontal scale.
     */
    public String insideAreaLeftOrMiddleOrRight(Point point, double scaleX) {
        int x1 = getX1(scaleX);
        int x2 = getX2(scaleX);
        int width = x2 - x1;
        // The boxes start 12 pixels above height and extend past it, so only that bottom band
        // responds.
        Rectangle leftRectangle, middleRectangle, rightRectangle;
        int halfWidth = width / 2;
        // Under 20 pixels the end handles are half the width, centred on each end. Width 12 gives
        // left x1 - 3 to x1 + 2, middle x1 + 3 to x1 + 8, and right from x1 + 9. Wider portions
        // get fixed 6 pixel handles.
        if (width < 20) {
            leftRectangle = new Rectangle(x1 - halfWidth / 2, height - 12, halfWidth, height);
            middleRectangle = new Rectangle(x1 + halfWidth / 2, height - 12, width - halfWidth, height);
            rightRectangle = new Rectangle(x2 - halfWidth / 2, height - 12, halfWidth, height);
        } else {
            leftRectangle = new Rectangle(x1 - 3, height - 12, 6, height);
            middleRectangle = new Rectangle(x1 + 3, height - 12, width - 6, height);
            rightRectangle = new Rectangle(x2 - 3, height - 12, 6, height);
        }

        // The boxes are tested in order, so an overlap goes to the first. The returned strings are
        // the zone names that drawWhenLeftMiddleRightSelection compares against.
        if (leftRectangle.contains(point)) {
            return "TRAJECTORY_PATH_LEFT";
        } else if (middleRectangle.contains(point)) {
            return "TRAJECTORY_PATH_MIDDLE";
        } else if (rightRectangle.contains(point)) {
            return "TRAJECTORY_PATH_RIGHT";
        } else {
            return null;
        }
    }

    /**
     * Draw the left, middle or right part of the trajectory.
     * 
     * @param scaleX Horizontal scale
     * @param zone Depending the zone draw the strip
     * @param x Horizontal position of the displacement that deform the selection
     */
    public void drawWhenLeftMiddleRightSelection(ControlCenterAdjustment controlCenterAdjustment, Graphics2D g2, double scaleX, String zone, int x) {
        Color colorSave = g2.getColor();
        Composite compositeSave = g2.getComposite();
        g2.setColor(controlCenterAdjustment.getSelectedColor());
        g2.setComposite(GraphViewport.TRAJECTORY_PART_COMPOSITE);
        // zone must not be null. Left moves the start to x; clamping to end - 1 keeps the strip at
        // least 1 pixel wide.
        if (zone.equals("TRAJECTORY_PATH_LEFT")) {
            int stretchesEnd = getX2(scaleX);
            if (x >= stretchesEnd) {
                x = stretchesEnd - 1;
            }
            g2.fillRect(x, 0, stretchesEnd - x, height);
        } else if (zone.equals("TRAJECTORY_PATH_MIDDLE")) {
            // Middle keeps the width and centres the strip on x.
            int stretchesStart = getX1(scaleX);
            int stretchesEnd = getX2(scaleX);
            int stretchesWidth = stretchesEnd - stretchesStart;
            g2.fillRect(x - stretchesWidth / 2, 0, stretchesWidth, height);
        } else if (zone.equals("TRAJECTORY_PATH_RIGHT")) {
            // Right moves the end to x; clamping to start + 1 keeps the strip at least 1 pixel
            // wide.
            int stretchesStart = getX1(scaleX);
            if (x <= stretchesStart) {
                x = stretchesStart + 1;
            }
            g2.fillRect(stretchesStart, 0, x - stretchesStart, height);
        }
        g2.setColor(colorSave);
        g2.setComposite(compositeSave);
    }

    /**
     * Draw the strip between two horizontal positions.
     * @param scaleX Horizontal scale
     * @param minX Start horizontal position of the strip
     * @param maxX End horizontal position of the strip
     * @param height Vertical dimension to fill
     */
    public static void drawWhenTrajectoryPartSelection(ControlCenterAdjustment controlCenterAdjustment, Graphics2D g2, double scaleX, int minX, int maxX, int height) {
        // A reversed range draws nothing; equal bounds give an empty strip.
        if (minX > maxX) {
            return;
        }
        Color colorSave = g2.getColor();
        Composite compositeSave = g2.getComposite();
        g2.setColor(controlCenterAdjustment.getSelectedColor());
        g2.setComposite(GraphViewport.TRAJECTORY_PART_COMPOSITE);
        g2.fillRect(minX, 0, maxX - minX, height);
        g2.setColor(colorSave);
        g2.setComposite(compositeSave);
    }

    /**
     * Fill the part of the trajectories with the selected color of the adjustment
     */
    public void draw(ControlCenterAdjustment controlCenterAdjustment, Graphics2D g2, double scaleX) {
        Color colorSave = g2.getColor();
        Composite compositeSave = g2.getComposite();
        g2.setColor(controlCenterAdjustment.getSelectedColor());
        g2.setComposite(GraphViewport.TRAJECTORY_PART_COMPOSITE);
        int stretchesStart = getX1(scaleX);
        int stretchesEnd = getX2(scaleX);
        g2.fillRect(stretchesStart, 0, stretchesEnd - stretchesStart, height);
        g2.setColor(colorSave);
        g2.setComposite(compositeSave);
    }
}
