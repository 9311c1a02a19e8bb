package com.torvibex.app.ext.cross_sections.tab.models;

import com.torvibex.app.ext.cross_sections.manager.GraphicsParameters;
import com.torvibex.app.ext.cross_sections.models.ProfileSIO;
import com.torvibex.app.ext.cross_sections.viewers.SectionViewer;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.tool.Numbers;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * Holds the profile points of a viewer.
 */
public class ProfilePoint {

    // Fields.
    private SectionViewer viewer;
    /**
     * Only the first constructor sets viewer, image, its half sizes and x/y. inside, drawPoint and
     * the draw helpers read image or x/y, so they need a point built that way.
     */
    private ProfileSIO profile;
    private int x;
    private int y;
    private double length;
    private Image image;
    private int imageHalfWidth;
    private int imageHalfHeight;

    /**
     * Constructor.
     * @param viewer Section viewer
     * @param profile Profile
     * @param x X coordinate in pixels
     * @param y Y coordinate in pixels
     * @param length Length from the origin of the profile to this point in the original units
     */
    public ProfilePoint(SectionViewer viewer, ProfileSIO profile, int x, int y, double length) {
        this.viewer = viewer;
        this.profile = profile;
        this.x = x;
        this.y = y;
        this.length = length;
        image = GraphicsParameters.PROFILE_POINT_IMAGE;
        // Half sizes center the marker image on the point. Integer division gives 4 for a 9 px
        // wide image.
        imageHalfWidth = image.getWidth(null) / 2;
        imageHalfHeight = image.getHeight(null) / 2;
    }

    /**
     * Constructor.
     * @param profile Profile
     * @param length Length from the origin of the profile to this point in the original units
     */
    public ProfilePoint(ProfileSIO profile, double length) {
        // Points built here carry only profile data and a length. x and y stay 0 and image stays
        // null.
        this.profile = profile;
        this.length = length;
    }

    /** Returns the object id. */
    public int getObjectId() {
        return profile.getObjectId();
    }

    /** Returns the coordinate. */
    public Coord3dDouble getCoord() {
        return profile.getCoord();
    }

    /** Returns the created user. */
    public String getCreatedUser() {
        return profile.getCreatedUser();
    }

    /** Returns the created date. */
    public String getCreatedDate() {
        return profile.getCreatedDate();
    }

    /** Returns the length. */
    public double getLength() {
        return length;
    }

    /**
     * Returns true if the point is inside the profile point area, false in other case.
     * @param point Point
     * @param scaleX Image X independent scale
     * @param scaleY Image Y independent scale
     * @param height Viewer height
     * @return True if the point is inside the profile point area, false in other case
     */
    public boolean inside(Point point, double scaleX, double scaleY, int height) {
        int pixelX = SectionViewer.getXValue(x, scaleX);
        int pixelY = SectionViewer.getYValue(y, height, scaleY);
        Rectangle insideRectangle = new Rectangle(pixelX - imageHalfWidth, pixelY - imageHalfHeight, image.getWidth(null),
                image.getHeight(null));
        return insideRectangle.contains(point);
    }

    /**
     * Returns the distance along the profile between two profile points.
     * @param point0 First profile point
     * @param point1 Second profile point
     * @return Distance along the profile between two profile points
     */
    public static double getDeltaXY(ProfilePoint point0, ProfilePoint point1) {
        // Uses the stored length along the profile, not the straight distance between coordinates.
        // The absolute value makes argument order irrelevant.
        double length0 = point0.getLength();
        double length1 = point1.getLength();
        return Math.abs(length1 - length0);
    }

    /**
     * Returns the distance on the Z axis between two profile points.
     * @param point0 First profile point
     * @param point1 Second profile point
     * @return Distance on the Z axis between two profile points
     */
    public static double getDeltaZ(ProfilePoint point0, ProfilePoint point1) {
        Coord3dDouble coord0 = point0.getCoord();
	    Coord3dDouble coord1 = point1.getCoord();
        return Math.abs(coord0.getZ() - coord1.getZ());
    }

    /**
     * Returns the slope (dz / dxy) between two profile points.
     * @param point0 First profile point
     * @param point1 Second profile point
     * @return Slope (dz / dxy) between two profile points
     */
    public static double getSlope(ProfilePoint point0, ProfilePoint point1) {
        Coord3dDouble coord0 = point0.getCoord();
	    Coord3dDouble coord1 = point1.getCoord();
        // Z is zeroed so dxy is the horizontal straight-line distance. For a bent profile this can
        // differ from getDeltaXY.
        OPoint3D t0 = new OPoint3D(coord0.getX(), coord0.getY(), 0.0, false);
	    OPoint3D t1 = new OPoint3D(coord1.getX(), coord1.getY(), 0.0, false);
	    double dxy = t0.getDistance(t1);
	    double dz = Math.abs(coord0.getZ() - coord1.getZ());
        // The result is a percentage and never negative. Example: dz 2 over dxy 50 gives 4. When
        // both points share X and Y, dxy is 0 and the double division gives Infinity, or NaN if dz
        // is also 0.
        return dz / dxy * 100;
    }

    /**
     * Draws the profile point.
     * @param graphics Graphics
     * @param scaleX Image X independent scale
     * @param scaleY Image Y independent scale
     * @param height Viewer height
     * @param drawButtonsPanel True to also draw the point elevation, false in other case
     */
    public void drawPoint(Graphics2D graphics, double scaleX, double scaleY, int height, boolean drawButtonsPanel) {
        int pixelX = SectionViewer.getXValue(x, scaleX);
        int pixelY = SectionViewer.getYValue(y, height, scaleY);
        graphics.drawImage(image, pixelX - imageHalfWidth, pixelY - imageHalfHeight, null);
        if (drawButtonsPanel) {
            Coord3dDouble coordinate = getCoord();
		    double pointElevation = coordinate.getZ();
		    // The elevation label sits 5 px right of and 5 px above the point center.
		    String pointElevationStr = UnitManager.getUnitValue1(pointElevation, 3, false, false, null, null);
		    graphics.drawString(pointElevationStr, pixelX + 5, pixelY - 5);
        }
    }

    /**
     * Draws the lines between two profile points.
     * @param graphics Graphics
     * @param point0 First profile point
     * @param point1 Second profile point
     * @param scaleX Image X independent scale
     * @param scaleY Image Y independent scale
     * @param height Viewer height
     */
    public static void drawLines(Graphics2D graphics, ProfilePoint point0, ProfilePoint point1, double scaleX, double scaleY,
                                     int height) {

        int pixelX0 = SectionViewer.getXValue(point0.x, scaleX);
        int pixelY0 = SectionViewer.getYValue(point0.y, height, scaleY);
        int pixelX1 = SectionViewer.getXValue(point1.x, scaleX);
        int pixelY1 = SectionViewer.getYValue(point1.y, height, scaleY);

        // Composite, color and stroke are set and not restored, so later drawing inherits them.
        graphics.setComposite(GraphicsParameters.PROFILE_LINES_COMPOSITE);
        graphics.setColor(GraphicsParameters.PROFILE_LINES_COLOR);
        graphics.setStroke(GraphicsParameters.PROFILE_LINES_STROKE);
        graphics.drawLine(pixelX0, pixelY0, pixelX1, pixelY1);
    }

    /**
     * Draw the help lines between two profile points.
     * @param graphics Graphics
     * @param point0 First profile point
     * @param point1 Second profile point
     * @param scaleX Image X independent scale
     * @param drawButtonsPanel True to use the dark colors, false in other case
     */
    public static void drawHelpLines(Graphics2D graphics, ProfilePoint point0, ProfilePoint point1, double scaleX,
                                     boolean drawButtonsPanel) {

        int pixelX0 = SectionViewer.getXValue(point0.x, scaleX);
        int pixelX1 = SectionViewer.getXValue(point1.x, scaleX);

        // Composite, color and stroke are set and not restored, so later drawing inherits them.
        graphics.setComposite(GraphicsParameters.DISTANCES_COMPOSITE);
        if (drawButtonsPanel) {
		    graphics.setColor(GraphicsParameters.DISTANCES_COLOR_DARK);
        } else {
		    graphics.setColor(GraphicsParameters.DISTANCES_COLOR);
        }
	    graphics.setStroke(GraphicsParameters.DISTANCES_STROKE);
	    // Horizontal measuring line 4 px from the top. Each end gets a 3 px arrowhead, at rows 1
	    // and 7, that opens toward the other end, so the arrows point outward when point0 is left
	    // of point1.
	    graphics.drawLine(pixelX0, 4, pixelX1, 4);
	    graphics.drawLine(pixelX0, 4, pixelX0 + 3, 1);
	    graphics.drawLine(pixelX0, 4, pixelX0 + 3, 7);
	    graphics.drawLine(pixelX1, 4, pixelX1 - 3, 1);
	    graphics.drawLine(pixelX1, 4, pixelX1 - 3, 7);
    }

    /**
     * Draw the dotted help lines between two profile points.
     * @param graphics Graphics
     * @param point0 First profile point
     * @param point1 Second profile point
     * @param scaleX Image X independent scale
     * @param scaleY Image Y independent scale
     * @param height Viewer height
     * @param width Y coordinate in pixels where the dotted lines end
     * @param drawButtonsPanel True to use the dark colors, false in other case
     */
    public static void drawDottedHelpLines(Graphics2D graphics, ProfilePoint point0, ProfilePoint point1,
                                               double scaleX, double scaleY, int height, int width, boolean drawButtonsPanel) {

        int pixelX0 = SectionViewer.getXValue(point0.x, scaleX);
	    int pixelY0 = SectionViewer.getYValue(point0.y, height, scaleY);
	    int pixelX1 = SectionViewer.getXValue(point1.x, scaleX);
	    int pixelY1 = SectionViewer.getYValue(point1.y, height, scaleY);

        graphics.setComposite(GraphicsParameters.DISTANCES_COMPOSITE);
        if (drawButtonsPanel) {
		    graphics.setColor(GraphicsParameters.DISTANCES_COLOR_DARK);
        } else {
		    graphics.setColor(GraphicsParameters.DISTANCES_COLOR);
        }
	    graphics.setStroke(GraphicsParameters.DISTANCES_STROKE_DOTTED);
	    // Vertical dotted line from each point to the row given by width, which is used here as a
	    // Y coordinate.
	    graphics.drawLine(pixelX0, pixelY0, pixelX0, width);
	    graphics.drawLine(pixelX1, pixelY1, pixelX1, width);
    }

    /**
     * Draws the slope, dz, and dxy labels between two points.
     * @param graphics Graphics
     * @param point0 First profile point
     * @param point1 Second profile point
     * @param scaleX Image X independent scale
     * @param height Viewer height
     * @param width Viewer width
     * @param legendPanel Section viewer legend panel
     * @param infoPanel Section viewer info panel
     */
    public static void drawLabels(Graphics2D graphics, ProfilePoint point0, ProfilePoint point1, double scaleX,
                                   int height, int width, LegendPanel legendPanel, InfoPanel infoPanel) {

        int pixelX0 = SectionViewer.getXValue(point0.x, scaleX);
	    int pixelX1 = SectionViewer.getXValue(point1.x, scaleX);
	    // Midpoint between the two points. For example, 100 and 200 give 150.
	    int pixelX = (pixelX1 - pixelX0) / 2 + pixelX0;

	    double deltaXY = ProfilePoint.getDeltaXY(point0, point1);
	    double deltaZ = ProfilePoint.getDeltaZ(point0, point1);
	    double slope = ProfilePoint.getSlope(point0, point1);

	    // Reference text whose width sets a common column for the three values.
	    String text = "000.000";
	    Rectangle2D fontRenderBounds = SectionViewer.getFontRenderBounds(graphics, text);
	    int textWidth = (int) fontRenderBounds.getWidth();
	    int textCenterX = textWidth / 2;

	    String deltaXYText = UnitManager.getUnitValue1(deltaXY, 3, false, false, null, null);
	    Rectangle2D deltaXYBounds = SectionViewer.getFontRenderBounds(graphics, deltaXYText);
	    // Shifting by half the difference centers each value on pixelX. Example: reference width
	    // 42, value width 30 and pixelX 150 give x = 150 - 21 + 6 = 135, spanning 135 to 165.
	    int textDelta = (textWidth - (int) deltaXYBounds.getWidth()) / 2;

	    String deltaZText = UnitManager.getUnitValue1(deltaZ, 3, false, false, null, null);
	    Rectangle2D deltaZBounds = SectionViewer.getFontRenderBounds(graphics, deltaZText);
	    int dzTextDelta = (textWidth - (int) deltaZBounds.getWidth()) / 2;

	    // The slope uses two decimals; the distances use three.
	    String slopeText = Numbers.doubleToString(slope, 2);
	    Rectangle2D slopeBounds = SectionViewer.getFontRenderBounds(graphics, slopeText);
	    int slopeDelta = (textWidth - (int) slopeBounds.getWidth()) / 2;

	    // With both panels present, a value that would start inside the legend box or overlap the
	    // info box is skipped. The boxes come from the panels' last draw, so those panels should
	    // be drawn earlier in the same pass.
	    if (legendPanel != null && infoPanel != null) {
            int x = pixelX - textCenterX + textDelta;
            // dxy on the bottom row, dz in the middle and slope on top, matching the legend rows.
            int y = height - 2;
            boolean insideLegend = legendPanel.insideBox(deltaXYBounds, height, width, x, y);
            boolean insideInfo = infoPanel.insideBox(deltaXYBounds, x, y);
            if (!insideLegend && !insideInfo) {
		        graphics.drawString(deltaXYText, x, y);
            }
            x = pixelX - textCenterX + dzTextDelta;
            y = height - 12;
            insideLegend = legendPanel.insideBox(deltaZBounds, height, width, x, y);
            insideInfo = infoPanel.insideBox(deltaZBounds, x, y);
            if (!insideLegend && !insideInfo) {
		        graphics.drawString(deltaZText, x, y);
            }
            x = pixelX - textCenterX + slopeDelta;
            y = height - 22;
            insideLegend = legendPanel.insideBox(slopeBounds, height, width, x, y);
            insideInfo = infoPanel.insideBox(slopeBounds, x, y);
            if (!insideLegend && !insideInfo) {
		        graphics.drawString(slopeText, x, y);
            }
	    } else {
		    // Without both panels, all three values are drawn with no overlap check.
		    graphics.drawString(deltaXYText, pixelX - textCenterX + textDelta, height - 2);
		    graphics.drawString(deltaZText, pixelX - textCenterX + dzTextDelta, height - 12);
		    graphics.drawString(slopeText, pixelX - textCenterX + slopeDelta, height - 22);
	    }
    }
}
