package com.torvibex.app.ext.cross_sections.tab.models;

import com.torvibex.app.ext.cross_sections.manager.GraphicsParameters;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.app.ext.cross_sections.viewers.SectionViewer;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * Holds the information of the viewer.
 */
public class InfoPanel {

    // Fields.
    private SectionViewer viewer;
    /**
     * sectionName may be null; then no section line is drawn. widthValue, heightValue and boxWidth
     * are only set by draw, and the getters and insideBox read the last drawn state.
     */
    private String sectionName;
    private double scale;
    private int boxWidth;
    private int viewHeight;
    private String widthValue;
    private String heightValue;

    /**
     * Constructor.
     * @param viewer Section viewer
     * @param sectionName Section name
     * @param scale Image scale
     */
    public InfoPanel(SectionViewer viewer, String sectionName, double scale) {
        this.viewer = viewer;
        this.sectionName = sectionName;
        this.scale = scale;
    }

    /**
     * Returns true if the text is inside the information box, false in other case.
     * @param textBounds Font bounds of a text
     * @param x X coordinate of a text in pixels
     * @param y Y coordinate of a text in pixels
     * @return True if the text is inside the information box, false in other case
     */
    public boolean insideBox(Rectangle2D textBounds, int x, int y) {
        // Tests a text rectangle with its corner at (x, y) against a box anchored at the bottom-left
        // of the last drawn viewer height, boxWidth wide and 37 px high. boxWidth is 0 before the first draw, and an empty
        // Rectangle never intersects, so nothing counts as overlapping then.
        int h = (int) (textBounds.getHeight());
        int w = (int) (textBounds.getWidth());
        Rectangle rectangle = new Rectangle(x, y, w, h);
        Rectangle infoRectangle = new Rectangle(0, viewHeight - 37, boxWidth, 37);
        return infoRectangle.intersects(rectangle);
    }

    /** Returns the width value. */
    public String getWidthValue() {
        // Before the first draw this returns "" instead of null.
        if (widthValue == null) {
            return "";
        } else {
            return widthValue;
        }
    }

    /** Returns the height value. */
    public String getHeightValue() {
        if (heightValue == null) {
            return "";
        } else {
            return heightValue;
        }
    }

    /**
     * Draws the information panel.
     * @param graphics Graphics
     * @param section Section
     * @param height Viewer height
     * @param movePointY Move position Y coordinate in pixels
     * @param selectedXLength Length to the selected point from the profile origin
     * @param drawButtonsPanel True to use the dark colors, false in other case
     */
    public void draw(Graphics2D graphics, Section section, int height, int movePointY, double selectedXLength,
                       boolean drawButtonsPanel) {

        // Preserve graphics parameters.
        Color currentColor = graphics.getColor();
		Composite currentComposite = graphics.getComposite();
        Font currentFont = graphics.getFont();

        // Set info panel parameters.
        if (drawButtonsPanel) {
		    graphics.setColor(GraphicsParameters.INFO_PANEL_COLOR_DARK);
        } else {
		    graphics.setColor(GraphicsParameters.INFO_PANEL_COLOR);
        }
	    graphics.setComposite(GraphicsParameters.INFO_PANEL_COMPOSITE);
	    graphics.setFont(GraphicsParameters.INFO_PANEL_FONT);

        // Get width at the selected point.
        double selectedXLength2 = selectedXLength * scale;

        // Get height at the selected point.
        double maxHeight = viewer.getYHeight(section, movePointY);
        double minHeight = viewer.getYHeight(section, 0);
        // Difference between the value at row 0 and the value at the pointer row. Only a positive
        // difference is formatted; zero or negative shows "-".
        double selectedYHeight = minHeight - maxHeight;
        if (selectedYHeight > 0) {
            heightValue = UnitManager.getUnitValue1(selectedYHeight, 3, true, false, null, null);
        } else {
            heightValue = "-";
        }

        // Draw.
        String text = "";
        if (sectionName != null) {
            String sectionLbl = Settings.getLanguage("cross_sections.tab.panel.label.section", "Section");
            text = sectionLbl + " " + sectionName;
            // The three lines are 10 px apart, at height - 22, height - 12 and height - 2, the
            // same rows the legend and the ProfilePoint labels use.
            graphics.drawString(text, 2, height - 22);
        }
        String wLbl = Settings.getLanguage("cross_sections.tab.panel.label.w", "w");
        String widthValueText = UnitManager.getUnitValue1(selectedXLength2, 3, true, false, null, null);
        widthValue = widthValueText;
        String widthText = wLbl + "=" + widthValue;
        graphics.drawString(widthText, 2, height - 12);
        String hLbl = Settings.getLanguage("cross_sections.tab.panel.label.h", "h");
        String heightText = hLbl + "=" + heightValue;
        graphics.drawString(heightText, 2, height - 2);

        // Calculate box width.
        int width0 = (int) SectionViewer.getFontRenderBounds(graphics, text).getWidth();
        int width1 = (int) SectionViewer.getFontRenderBounds(graphics, widthText).getWidth();
        int width2 = (int) SectionViewer.getFontRenderBounds(graphics, heightText).getWidth();
        // The box is as wide as the widest of the three lines.
        boxWidth = Math.max(width0, width1);
        boxWidth = Math.max(boxWidth, width2);
        viewHeight = height;

        // Reset graphics parameters.
        graphics.setColor(currentColor);
	    graphics.setComposite(currentComposite);
	    graphics.setFont(currentFont);
    }
}
