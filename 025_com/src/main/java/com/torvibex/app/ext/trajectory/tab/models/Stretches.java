package com.torvibex.app.ext.trajectory.tab.models;

import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.tab.GraphViewport;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;

/**
 * This class allows the representation of a stretches.
 * The fill color depends on whether the stretch was removed, adjusted or missing.
 */
public class Stretches {

    //Position of drawing stretch
    private int x1;
    private int x2;
    private int y;

    private boolean removed;
    private boolean adjusted;
    private File ommtaFile;
    private String number;
    private boolean missing;

    /**
     * x1 and x2 are unscaled graph positions; y is the baseline row in pixels, used as is.
     */
    public Stretches(int x1, int x2, int y, boolean removed, boolean adjusted, File ommtaFile, String number, boolean missing) {
        this.x1 = x1;
        this.x2 = x2;
        this.y = y;
        this.removed = removed;
        this.adjusted = adjusted;
        this.ommtaFile = ommtaFile;
        this.number = number;
        this.missing = missing;
    }

    public File getOmmtaFile() {
        return ommtaFile;
    }

    public String getNumber() {
        return number;
    }

    public int getX1(double scaleX) {
        return GraphViewport.getXValue(x1, scaleX);
    }

    public int getX2(double scaleX) {
        return GraphViewport.getXValue(x2, scaleX);
    }

    /**
     * Test if the point is inside the stretches.
     * @param point Point to test
     * @param scaleX Horizontal scale
     * @return True if the point is inside the stretches
     */
    public boolean inside(Point point, double scaleX) {
        int stretchesX1 = getX1(scaleX);
        int stretchesWidth = getX2(scaleX) - stretchesX1;
        // The hit box covers rows y - 10 to y - 1, the lower 10 of the 12 rows drawn.
        Rectangle stretchesRectangle = new Rectangle(stretchesX1, y - 10, stretchesWidth, 10);
        return stretchesRectangle.contains(point);
    }

    /**
     * Return on the horizontal axis the distance between the stretch and the point that is before it.
     * @param ox Horizontal position of the point
     * @param scaleX Horizontal scale
     * @return The distance to the point before the stretch on this axis
     */
    public int pointBefore(int ox, double scaleX) {
        int stretchesX1 = getX1(scaleX);
        // Returns 0 for any point right of the start, whether inside or after; start 50 and ox 30
        // give 20.
        if (ox > stretchesX1) {
            return 0;
        } else {
            return stretchesX1 - ox;
        }
    }

    /**
     * Return on the horizontal axis the distance between the stretch and the point that is after it.
     * @param ox Horizontal position of the point
     * @param scaleX Horizontal scale
     * @return The distance to the point after the stretch on this axis
     */
    public int pointAfter(int ox, double scaleX) {
        int stretchesX2 = getX2(scaleX);
        // Returns 0 for any point left of the end; end 80 and ox 95 give 15.
        if (ox < stretchesX2) {
            return 0;
        } else {
            return ox - stretchesX2;
        }
    }

    /**
     * Draw the representation of the stretch.
     * Depending on whether or not it has been adjusted and deleted, the fill color and the composition change.
     */
    public void draw(ControlCenterAdjustment controlCenterAdjustment, Graphics2D g2, double scaleX) {
        Color colorSave = g2.getColor();
        Composite compositeSave = g2.getComposite();
        Color fillColor;
        // Removed takes precedence over everything; missing is checked only for adjusted
        // stretches.
        if (removed) {
            g2.setComposite(GraphViewport.REMOVED_STRETCHES_COMPOSITE);
            fillColor = GraphViewport.REMOVED_STRETCHES_COLOR;
        } else {
            if (adjusted) {
                if (!missing) {
                    g2.setComposite(GraphViewport.ADJUSTED_STRETCHES_COMPOSITE_UNPROCESSED);
                    fillColor = controlCenterAdjustment.getSelectedColor();
                } else {
                    g2.setComposite(GraphViewport.MISSING_STRETCHES_COMPOSITE);
                    fillColor = GraphViewport.MISSING_STRETCHES_COLOR;
                }
            } else {
                g2.setComposite(GraphViewport.ADJUSTED_STRETCHES_COMPOSITE_PROCESSED);
                fillColor = GraphViewport.ADJUSTED_STRETCHES_COLOR_PROCESSED;
            }
        }
        g2.setColor(fillColor);
        int x = getX1(scaleX);
        int width = getX2(scaleX) - x;
        g2.fillRect(x, y - 12, width, 12);
        // The composite is restored before the label, so the white number uses the caller's
        // composite. It sits roughly centred, 1 pixel above the baseline.
        g2.setColor(Color.WHITE);
        g2.setComposite(compositeSave);
        g2.drawString(number, x + (width / 2) - 2, y - 1);
        g2.setColor(colorSave);
    }

}
