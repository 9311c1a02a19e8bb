/*
 * Draws the minimum threshold as a horizontal line from x 0 to xEnd at the converted height,
 * labelled with its value, and then restores the caller's color and stroke.
 */
package com.torvibex.app.ext.trajectory.tab.models;

import com.torvibex.app.ext.trajectory.tab.GraphViewport;
import com.torvibex.tool.Numbers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Line representing on the graphic the minimum threshold value.
 */
public class ThresholdMin {
    //Position and size
    private int y;
    private int xEnd;
    //Value
    private double value;

    public ThresholdMin(int y, int xEnd, double value) {
        this.y = y;
        this.xEnd = xEnd;
        this.value = value;
    }

    public void draw(Graphics2D g2, int height) {
        Color colorSave = g2.getColor();
        Stroke strokeSave = g2.getStroke();
        g2.setStroke(GraphViewport.THRESHOLD_STROKE);
        g2.setColor(GraphViewport.THRESHOLD_MIN_COLOR);
        int yi = GraphViewport.getYValue(y, height);
        // Only y goes through GraphViewport; xEnd is used as a pixel position as given, with no
        // horizontal scale applied.
        g2.drawLine(0, yi, xEnd, yi);
        g2.setColor(Color.BLACK);
        // The label sits two pixels right of the left edge and two pixels above the line.
        g2.drawString(Numbers.doubleToString(value, 3), 2, yi - 2);
        g2.setColor(colorSave);
        g2.setStroke(strokeSave);
    }
}
