package com.torvibex.app.ext.cross_sections.tab.models;

import com.torvibex.app.ext.cross_sections.viewers.SectionViewer;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Holds a pixel point of the viewer.
 */
public class PixelPoint {

    // Fields.
    private int x;
    /**
     * x and y are unscaled pixel coordinates. They are converted with the viewer scales each time
     * the point is drawn.
     */
    private int y;
    private Coord3dDouble coordinate;
    private double xLength;
    /**
     * Packed RGB value. new Color(int) ignores the alpha bits, so the point is drawn opaque.
     */
    private int color;

    /**
     * Constructor.
     * @param x X coordinate in pixels
     * @param y Y coordinate in pixels
     * @param coordinate Original 3D coordinate (XYZ)
     * @param xLength Length from the origin of the profile to this point in the original units
     * @param color Color
     */
    public PixelPoint(int x, int y, Coord3dDouble coordinate, double xLength, int color) {
        this.x = x;
        this.y = y;
        this.coordinate = coordinate;
        this.xLength = xLength;
        this.color = color;
    }

    /**
     * Constructor.
     * @param x X coordinate in pixels
     * @param y Y coordinate in pixels
     * @param coordinate Original 3D coordinate (XYZ)
     * @param xLength Length from the origin of the profile to this point in the original units
     */
    public PixelPoint(int x, int y, Coord3dDouble coordinate, double xLength) {
        this.x = x;
        this.y = y;
        this.coordinate = coordinate;
        this.xLength = xLength;
        // Without a color the point is drawn black by drawSelected.
        color = 0;
    }

    /** Returns the length from the origin of the profile to this point in the original units. */
    public double getXLength() {
        return xLength;
    }

    /** Returns original 3D coordinate (XYZ). */
    public Coord3dDouble getCoordinate() {
        return coordinate;
    }

    /**
     * Draws this point.
     * @param graphics Graphics
     * @param height Viewer height
     * @param scaleX Image X independent scale
     * @param scaleY Image Y independent scale
     * @param size Selected point size
     */
    public void drawSelected(Graphics2D graphics, double scaleX, double scaleY, int height, int size) {
        int pixelX = SectionViewer.getXValue(x, scaleX);
        int pixelY = SectionViewer.getYValue(y, height, scaleY);
        // This color is not restored afterwards, so later drawing on the same graphics inherits
        // it.
        graphics.setColor(new Color(color));
        if (size == 1) {
            graphics.fillRect(pixelX, pixelY, size, size);
        } else {
            // The square is centered on the point. Size 5 gives offset 2, covering pixelX - 2 to
            // pixelX + 2. An even size such as 4 covers pixelX - 2 to pixelX + 1.
            graphics.fillRect(pixelX - size / 2, pixelY - size / 2, size, size);
        }
    }

    /**
     * Draws this point (in a line of the profile).
     * @param graphics Graphics
     * @param height Viewer height
     * @param scaleX Image X independent scale
     * @param scaleY Image Y independent scale
     * @param size Selected point size
     */
    public void drawNext(Graphics2D graphics, double scaleX, double scaleY, int height, int size) {
        // No color is set here. The point uses whatever color the graphics already has.
        int pixelX = SectionViewer.getXValue(x, scaleX);
        int pixelY = SectionViewer.getYValue(y, height, scaleY);
        if (size == 1) {
            graphics.fillRect(pixelX, pixelY, size, size);
        } else {
            graphics.fillRect(pixelX - size / 2, pixelY - size / 2, size, size);
        }
    }

    /**
     * Draws this point (in a line of the profile).
     * @param graphics Graphics
     * @param height Viewer height
     * @param scaleX Image X independent scale
     * @param scaleY Image Y independent scale
     * @param size Selected point size
     */
    public void drawPrevious(Graphics2D graphics, double scaleX, double scaleY, int height, int size) {
        // No color is set here. The point uses whatever color the graphics already has.
        int pixelX = SectionViewer.getXValue(x, scaleX);
        int pixelY = SectionViewer.getYValue(y, height, scaleY);
        if (size == 1) {
            graphics.fillRect(pixelX, pixelY, size, size);
        } else {
            graphics.fillRect(pixelX - size / 2, pixelY - size / 2, size, size);
        }
    }
}
