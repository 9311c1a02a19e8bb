package com.torvibex.app.ext.cross_sections.tab.models;

import com.torvibex.tool.setting.Settings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * Holds the buttons of the viewer.
 */
public class ButtonsPanel {

    // Fields.
    private Image image;
    private Rectangle bounds;

    /**
     * Constructor.
     * @param image Buttons image
     */
    public ButtonsPanel(Image image) {
        // Image the draw method paints at (2, 2); its size is read again on every draw.
        this.image = image;
    }

    /**
     * Returns true if the press position in inside one of the buttons, false in other case.
     * @param pressPoint Press position
     * @return True if the press position in inside one of the buttons, false in other case
     */
    public boolean insideButtonSnapshot(Point pressPoint) {
        // bounds stays null until the first draw, so no press counts as a button press before
        // then.
        if (bounds == null) {
            return false;
        } else {
            return bounds.contains(pressPoint);
        }
    }

    /**
     * Draws the buttons image.
     * @param graphics Graphics
     * @param width Viewer width
     * @param movePoint Move position
     */
    public void draw(Graphics2D graphics, int width, Point movePoint) {

	    // Draw.
        bounds = new Rectangle(2, 2, image.getWidth(null), image.getHeight(null));
	    graphics.drawImage(image, 2, 2, null);

	    // Show buttons information.
	    if (movePoint != null) {
		    String text = Settings.getLanguage("cross_sections.tab.panel.tooltip.copy_clipboard", "Copy view to clipboard.");
		    int gap = 3;
		    Composite composite = graphics.getComposite();
		    // Half-transparent black backdrop, 3 px right of the image and as tall as the image.
		    graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		    graphics.setColor(Color.BLACK);
		    // FontMetrics has a protected constructor, so an empty anonymous subclass is built.
		    // Passing the graphics measures with its font render context.
		    Rectangle2D textBounds = new FontMetrics(graphics.getFont()){}.
			    getStringBounds(text, graphics);
		    int textWidth = (int) textBounds.getWidth();
		    int textHeight = (int) textBounds.getHeight();
		    graphics.fillRect(bounds.x + bounds.width + gap, bounds.y, textWidth + gap, bounds.height);
		    // The original composite is restored before the text, so the green text is drawn
		    // without the 50% alpha.
		    graphics.setComposite(composite);
		    int x = bounds.x + bounds.width + gap;
		    // Example: image height 24 and text height 14 put the baseline at 2 + 24 - 7 = 19.
		    int y = bounds.y + bounds.height - textHeight / 2;
		    graphics.setColor(Color.GREEN);
		    graphics.drawString(text, x, y);
		    graphics.setComposite(composite);
	    }
    }
}
