package com.torvibex.app.ext.cross_sections.viewers;

import com.torvibex.app.ext.cross_sections.manager.GraphicsParameters;
import com.torvibex.app.ext.cross_sections.tab.models.InfoPanel;
import com.torvibex.app.ext.cross_sections.tab.models.LegendPanel;
import com.torvibex.app.ext.cross_sections.tab.models.PixelPoint;
import com.torvibex.app.ext.cross_sections.tab.models.ProfilePoint;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;

/**
 * Utility function applied to viewing section.
 */

public class DrawUtilViewer {

    /**
     * Draw PixelPoint under a section array
     *
     * @param graphics2D Graphics who is use to drawing
     * @param globalHeight      Height of DrawPanel
     * @param globalWidth       Width of DrawPanel
     * @param color             Color to paint PixelPoint
     */
    public static void drawPixelPointsNext(ArrayList<PixelPoint> pixelPoints, Graphics2D graphics2D, double width, double max_value, int globalHeight, int globalWidth, Color color) {

        // Every helper here saves the Graphics2D state it may alter and restores it afterwards, so
        // the caller's state comes back unchanged. An empty list leaves the state untouched.
        if (pixelPoints.size() > 0) {

            Color saveColor = graphics2D.getColor();
            Composite saveComposite = graphics2D.getComposite();

            graphics2D.setColor(color);
            // This color and composite apply to every drawNext call in the loop below.
            graphics2D.setComposite(GraphicsParameters.PIXEL_POINT_COMPOSITE);

            for (int i = 0; i < pixelPoints.size(); i++) {
                pixelPoints.get(i).drawNext(graphics2D, width, max_value, globalHeight, globalWidth);
            }

            graphics2D.setColor(saveColor);
            graphics2D.setComposite(saveComposite);

        }

    }

    /**
     * Draw PixelPoint under a section array
     *
     * @param graphics2D Graphics who is use to drawing
     * @param globalHeight      Height of DrawPanel
     * @param globalWidth       Width of DrawPanel
     * @param color             Color to paint PixelPoint
     */
    public static void drawPixelPointsPrevious(ArrayList<PixelPoint> pixelPoints, Graphics2D graphics2D, double width, double max_value, int globalHeight, int globalWidth, Color color) {

        if (pixelPoints.size()> 0) {

            Color saveColor = graphics2D.getColor();
            Composite saveComposite = graphics2D.getComposite();

            graphics2D.setColor(color);
            // This is the same state as drawPixelPointsNext, but points are drawn with
            // drawPrevious.
            graphics2D.setComposite(GraphicsParameters.PIXEL_POINT_COMPOSITE);

            for (int i = 0; i < pixelPoints.size(); i++) {
                pixelPoints.get(i).drawPrevious(graphics2D,width, max_value, globalHeight, globalWidth);
            }

            graphics2D.setColor(saveColor);
            graphics2D.setComposite(saveComposite);
        }

    }

    /**
     * Draw PixelPoint under a section array
     *
     * @param graphics2D  Graphics who is use to drawing
     * @param globalHeight      Height of DrawPanel
     * @param globalWidth       Width of DrawPanel
     */
    public static void drawPixelPoints(ArrayList<PixelPoint> pixelPoints, Graphics2D graphics2D, double width, double max, int globalHeight, int globalWidth, double transparence) {
        if (pixelPoints.size() > 0) {

            Color saveColor = graphics2D.getColor();
            Composite saveComposite = graphics2D.getComposite();

            // transparence becomes the alpha of SRC_OVER, and AlphaComposite.getInstance throws
            // IllegalArgumentException outside [0,1]. No color is set here, but it is still
            // restored so a color set while drawing does not leak out.
            graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) transparence));

            for (int i = 0; i < pixelPoints.size(); i++) {
                pixelPoints.get(i).drawSelected(graphics2D,width,max,globalHeight,globalWidth);
            }

            graphics2D.setColor(saveColor);
            graphics2D.setComposite(saveComposite);

        }
    }

    /**
     * Draw ProfilePoint under a section array
     *
     * @param graphics2D Graphics who is uses to drawing
     * @param width Width of Section (5000 if section coordinate range [0;5000])
     * @param globalWidth Width of DrawPanel
     * @param globalHeight      Height of DrawPanel
     */
    public static void drawProfileLabels(ArrayList<ProfilePoint> profilePoints, Graphics2D graphics2D, double width, int globalWidth, int globalHeight, LegendPanel legend, InfoPanel infoPanel, boolean backgroundIsDark) {

        // Labels belong to consecutive pairs, so n points give n-1 segments, and fewer than two
        // points draw nothing.
        if (profilePoints.size() >= 2) {

            Color saveColor = graphics2D.getColor();
            Composite saveComposite = graphics2D.getComposite();
            Stroke saveStroke = graphics2D.getStroke();
            Font saveFont = graphics2D.getFont();

            if (backgroundIsDark)
                graphics2D.setColor(GraphicsParameters.DISTANCES_COLOR_DARK);
            else
                graphics2D.setColor(GraphicsParameters.DISTANCES_COLOR);

            graphics2D.setComposite(GraphicsParameters.DISTANCES_COMPOSITE);
            graphics2D.setStroke(GraphicsParameters.DISTANCES_STROKE);
            graphics2D.setFont(GraphicsParameters.DISTANCES_FONT);

            // The last index is skipped because it has no following point to pair with.
            for (int i = 0; i < profilePoints.size(); i++) {
                if (profilePoints.size()-1 != i) {
                    ProfilePoint.drawLabels(graphics2D, profilePoints.get(i), profilePoints.get(i + 1), width, globalWidth, globalHeight, legend, infoPanel);
                }
            }

            graphics2D.setColor(saveColor);
            graphics2D.setComposite(saveComposite);
            graphics2D.setStroke(saveStroke);
            graphics2D.setFont(saveFont);

        }

    }

    /**
     * Draw ProfilePoint under a section array
     *
     * @param graphics2D Graphics who is use to drawing
     * @param pixelHeight       Pixel Height
     */
    public static void drawProfileHelpLines(ArrayList<ProfilePoint> profilePoints, Graphics2D graphics2D, double pixelHeight, boolean backgroundIsDark) {

        if (profilePoints.size() >= 2) {

            Color saveColor = graphics2D.getColor();
            Composite saveComposite = graphics2D.getComposite();
            Stroke saveStroke = graphics2D.getStroke();
            Font saveFont = graphics2D.getFont();

            // No state is set here; ProfilePoint.drawHelpLines picks its own colors from
            // backgroundIsDark, and this method restores all four properties afterwards.
            for (int i = 0; i < profilePoints.size(); i++) {
                if (profilePoints.size()-1 != i) {
                    ProfilePoint.drawHelpLines(graphics2D, profilePoints.get(i), profilePoints.get(i + 1), pixelHeight, backgroundIsDark);
                }
            }

            graphics2D.setColor(saveColor);
            graphics2D.setComposite(saveComposite);
            graphics2D.setStroke(saveStroke);
            graphics2D.setFont(saveFont);

        }

    }

    /**
     * Draw ProfilePoint under a section array
     *
     * @param graphics2D Graphics who is use to drawing
     * @param globalHeight      Height of DrawPanel
     * @param globalWidth       Width of DrawPanel
     * @param pixelHeight       Pixel Height
     */
    public static void drawProfileDottedHelpLines(ArrayList<ProfilePoint> profilePoints, Graphics2D graphics2D, double globalWidth, double pixelHeight, int globalHeight, int initHeight, boolean visible, boolean backgroundIsDark) {

        // When visible is false, nothing is drawn and the state is not touched.
        if (visible) {
            if (profilePoints.size() >= 2) {

                Color saveColor = graphics2D.getColor();
                Composite saveComposite = graphics2D.getComposite();
                Stroke saveStroke = graphics2D.getStroke();
                Font saveFont = graphics2D.getFont();

                for (int i = 0; i < profilePoints.size(); i++) {
                    if (profilePoints.size() - 1 != i) {
                        ProfilePoint.drawDottedHelpLines(graphics2D, profilePoints.get(i), profilePoints.get(i + 1), globalWidth, pixelHeight, globalHeight, initHeight, backgroundIsDark);
                    }
                }

                graphics2D.setColor(saveColor);
                graphics2D.setComposite(saveComposite);
                graphics2D.setStroke(saveStroke);
                graphics2D.setFont(saveFont);

            }
        }

    }


    /**
     * Draw ProfilePoint under a section array
     *
     * @param graphics2D Graphics who is use to drawing
     * @param width Width of Section (5000 if section coordinate range [0;5000])
     * @param globalHeight      Height of DrawPanel
     */
    public static void drawProfileLines(ArrayList<ProfilePoint> profilePoints, Graphics2D graphics2D, double width, double max_value, int globalHeight) {

        if (profilePoints.size() >= 2) {

            Color saveColor = graphics2D.getColor();
            Composite saveComposite = graphics2D.getComposite();
            Stroke saveStroke = graphics2D.getStroke();
            Font saveFont = graphics2D.getFont();

            // Each pair (i, i+1) yields one line, scaled by width and max_value.
            for (int i = 0; i < profilePoints.size(); i++) {
                if (profilePoints.size()-1 != i) {
                    ProfilePoint.drawLines(graphics2D, profilePoints.get(i), profilePoints.get(i + 1), width, max_value, globalHeight);
                }
            }

            graphics2D.setColor(saveColor);
            graphics2D.setComposite(saveComposite);
            graphics2D.setStroke(saveStroke);
            graphics2D.setFont(saveFont);

        }

    }

    /**
     * Draw ProfilePoint under a section array
     *
     * @param graphics2D Graphics who is use to drawing
     * @param width Width of Section (5000 if section coordinate range [0;5000])
     * @param globalHeight      Height of DrawPanel
     */
    public static void drawProfilePoints(ArrayList<ProfilePoint> profilePoints, Graphics2D graphics2D, double width, double max_value, int globalHeight, boolean selected, boolean backgroundIsDark) {
        // Unlike the pair-based helpers, a single point is enough here.
        if (profilePoints.size()> 0) {

            Color saveColor = graphics2D.getColor();
            Composite saveComposite = graphics2D.getComposite();
            Stroke saveStroke = graphics2D.getStroke();
            Font saveFont = graphics2D.getFont();

            // The dark variant keeps the markers readable against a dark background.
            if (backgroundIsDark)
                graphics2D.setColor(GraphicsParameters.DISTANCES_COLOR_DARK);
            else
                graphics2D.setColor(GraphicsParameters.DISTANCES_COLOR);

            graphics2D.setComposite(GraphicsParameters.DISTANCES_COMPOSITE);
            graphics2D.setStroke(GraphicsParameters.DISTANCES_STROKE);
            graphics2D.setFont(GraphicsParameters.DISTANCES_FONT);

            for (int i = 0; i < profilePoints.size(); i++) {
                profilePoints.get(i).drawPoint(graphics2D, width,max_value,globalHeight,selected);
            }

            graphics2D.setColor(saveColor);
            graphics2D.setComposite(saveComposite);
            graphics2D.setStroke(saveStroke);
            graphics2D.setFont(saveFont);

        }
    }

    /**
     * Draw position from mapcanvas length on profile
     *
     * @param graphics2D Graphics who is use to drawing
     */
    public static void drawXLengthFromMapcanvas(double mapcanvasLength, Graphics2D graphics2D, double profileLength, double initHeight, int globalHeight, int globalWidth, boolean backgroundIsDark) {

        // A zero length means there is no map-canvas position to mark, so nothing is drawn.
        if (mapcanvasLength != 0) {

            Color saveColor = graphics2D.getColor();
            Composite saveComposite = graphics2D.getComposite();
            Stroke saveStroke = graphics2D.getStroke();

            // The map-canvas length is turned into an x position along the profile, then offset by
            // initHeight.
            int x = SectionViewer.getXPosition(mapcanvasLength, profileLength, globalHeight);
            x = SectionViewer.getXValue(x, initHeight);

            if (backgroundIsDark)
                graphics2D.setColor(GraphicsParameters.POSITION_MAPCANVAS_COLOR_DARK);
            else
                graphics2D.setColor(GraphicsParameters.POSITION_MAPCANVAS_COLOR);

            graphics2D.setComposite(GraphicsParameters.POSITION_MAPCANVAS_COMPOSITE);
            graphics2D.setStroke(GraphicsParameters.POSITION_MAPCANVAS_STROKE);

            // This draws a vertical marker at column x.
            graphics2D.drawLine(x, 0, x, globalWidth);

            graphics2D.setColor(saveColor);
            graphics2D.setComposite(saveComposite);
            graphics2D.setStroke(saveStroke);

        }

    }

}
