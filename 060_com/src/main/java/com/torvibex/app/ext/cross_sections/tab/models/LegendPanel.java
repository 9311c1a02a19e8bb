package com.torvibex.app.ext.cross_sections.tab.models;

import com.torvibex.app.ext.cross_sections.manager.GraphicsParameters;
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
 * Holds the legend of the viewer.
 */
public class LegendPanel {

    // Fields.
    private int labelWidth;

    /**
     * Returns true if the text is inside the legend box, false in other case.
     * @param textBounds Font bounds of a text
     * @param height Viewer height
     * @param width Viewer width
     * @param x X coordinate of a text in pixels
     * @param y Y coordinate of a text in pixels
     */
    public boolean insideBox(Rectangle2D textBounds, int height, int width, int x, int y) {
        // The box spans from labelWidth + half the text width + 5 px left of the right edge up to
        // that edge, and is 37 px tall from the top. Only the text start point (x, y) is tested.
        // Example: width 400, labelWidth 80, text width 40 gives x from 295 to 400.
        int halfWidth = (int) (textBounds.getWidth() / 2.0);
        // labelWidth is 0 until the first draw, so before then the box is only halfWidth + 5 px
        // wide.
        Rectangle legendRectangle = new Rectangle(width - labelWidth - halfWidth - 5, 0, labelWidth + halfWidth + 5, 37);
        return legendRectangle.contains(x, y);
    }

    /**
     * Draws the legend.
     * @param graphics Graphics
     * @param height Viewer height
     * @param width Viewer width
     * @param drawButtonsPanel True to use the dark colors, false in other case
     */
    public void draw(Graphics2D graphics, int height, int width, boolean drawButtonsPanel) {

        // Preserve graphics parameters.
        Color currentColor = graphics.getColor();
	    Composite currentComposite = graphics.getComposite();
		Font currentFont = graphics.getFont();

        // Set legend parameters.
        graphics.setComposite(GraphicsParameters.LEGEND_COMPOSITE);
        if (drawButtonsPanel) {
		    graphics.setColor(GraphicsParameters.LEGEND_COLOR_DARK);
        } else {
		    graphics.setColor(GraphicsParameters.LEGEND_COLOR);
        }
	    graphics.setFont(GraphicsParameters.LEGEND_FONT);

        // Draw.
	    labelWidth = (int) SectionViewer.getFontRenderBounds(graphics, "XXXXXXXXXXX").getWidth();
	    // Each label starts at width - dx + (labelWidth - length) = width - 2 - length, so all
	    // three end 2 px from the right edge. Example: width 400, labelWidth 80, length 50 gives x
	    // = 400 - 82 + 30 = 348, ending at 398.
	    int dx = labelWidth + 2;
	    // The same unit suffix is used for both d Z and d XY.
	    String ud = UnitManager.getSuffixUnit(null);
	    String slopeLbl = Settings.getLanguage("cross_sections.tab.panel.legend.label.slope", "Slope");
	    String slope = slopeLbl + " (%)";
	    String dzLbl = Settings.getLanguage("cross_sections.tab.panel.legend.label.d_z", "d Z");
	    String dz = dzLbl + " (" + ud + ")";
	    String dxyLbl = Settings.getLanguage("cross_sections.tab.panel.legend.label.d_xy", "d XY");
	    String dxy = dxyLbl + " (" + ud + ")";
	    int lengthSlope = (int) SectionViewer.getFontRenderBounds(graphics, slope).getWidth();
	    int dSlope = labelWidth - lengthSlope;
	    int lengthDz = (int) SectionViewer.getFontRenderBounds(graphics, dz).getWidth();
	    int dDz = labelWidth - lengthDz;
	    int lengthXy = (int) SectionViewer.getFontRenderBounds(graphics, dxy).getWidth();
	    int dXy = labelWidth - lengthXy;
	    // Row order slope, dz, dxy from top to bottom matches the rows drawLabels uses for the
	    // values.
	    graphics.drawString(slope, width - dx + dSlope, height - 22);
	    graphics.drawString(dz, width - dx + dDz, height - 12);
	    graphics.drawString(dxy, width - dx + dXy, height - 2);

        // Reset graphics parameters.
		graphics.setColor(currentColor);
		graphics.setComposite(currentComposite);
	    graphics.setFont(currentFont);
    }
}
