package com.torvibex.app.ext.cross_sections.tab.models;

import com.torvibex.app.ext.cross_sections.manager.GraphicsParameters;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.app.ext.cross_sections.viewers.SectionViewer;
import com.torvibex.orbitx.uif.util.unit.UnitManager;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;

/**
 * Holds the height panel of the viewer.
 */
public class HeightPanel {

    // Fields.
    private SectionViewer viewer;

    /**
     * Constructor.
     * @param viewer Section viewer
     */
    public HeightPanel(SectionViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Draws the height panel.
     * @param graphics Graphics
     * @param section Section
     * @param height Viewer height
     * @param width Viewer width
     * @param drawButtonsPanel True to use the dark colors, false in other case
     */
    public void draw(Graphics2D graphics, Section section, int height, int width, boolean drawButtonsPanel) {

        // Preserve graphics parameters.
        Color currentColor = graphics.getColor();
	    Composite currentComposite = graphics.getComposite();
	    Font currentFont = graphics.getFont();

        // Set height panel parameters.
        if (drawButtonsPanel) {
		    graphics.setColor(GraphicsParameters.HEIGHT_PANEL_COLOR_DARK);
        } else {
		    graphics.setColor(GraphicsParameters.HEIGHT_PANEL_COLOR);
        }
	    graphics.setComposite(GraphicsParameters.HEIGHT_PANEL_COMPOSITE);
        graphics.setFont(GraphicsParameters.HEIGHT_PANEL_FONT);

        // Draw.
	    double maxHeight = viewer.getYHeight(section, height);
	    double minHeight = viewer.getYHeight(section, 0);
	    // Both labels start 50 px left of the right edge. Baseline 10 keeps the top label inside
	    // the view, and height - 2 keeps the bottom one just above the bottom edge.
	    graphics.drawString(UnitManager.getUnitValue1(minHeight, 3, false, false, null, null), width - 50, 10);
	    graphics.drawString(UnitManager.getUnitValue1(maxHeight, 3, false, false, null, null), width - 50, height - 2);

        // Reset graphics parameters.
        graphics.setColor(currentColor);
		graphics.setComposite(currentComposite);
	    graphics.setFont(currentFont);
    }
}
