/*
 * Draws the name and value table that the info listeners fill, each time the view's overlay is
 * rendered. Rendering asks the viewing manager to fire its listeners into one reused ViewInfo,
 * sizes a translucent box to the widest name and value, anchors it at the lower left and writes
 * rows in white. Nothing is drawn unless a listener marked the information updated and added
 * values.
 */
package com.torvibex.orbitx.uif.viewer.viewing;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Overlay of a view showing the information the {@link ViewInfoListener}s give for it, as a
 * table of names and values in the lower left corner.
 */
public final class ViewInfoOverlay implements I_ViewportOverlay {

	private static final Color BACKGROUND = new Color(0, 0, 0, 150);
	private static final int MARGIN = 6;

	private final ViewingManager viewingManager;
	private final ViewInfo viewInfo = new ViewInfo();

	/** Create the overlay of a view component. */
	public ViewInfoOverlay(ViewingManager viewingManager, Component component) {
		this.viewingManager = viewingManager;
	}

	@Override
	public void renderViewportOverlay(Graphics2D graphics, ViewDefinition view, TreeMap<String, Object> providers) {
		viewingManager.fireViewInfoListeners(viewInfo);
		if (!viewInfo.isUpdated()) return;
		ArrayList<String[]> properties = viewInfo.getProperties();
		if (properties.isEmpty()) return;
		// Drawn on a copy so the color changes stay off the caller's graphics; the finally block
		// disposes it.
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			FontMetrics metrics = g.getFontMetrics();
			int nameWidth = 0, valueWidth = 0;
			for (String[] property : properties) {
				nameWidth = Math.max(nameWidth, metrics.stringWidth(text(property[0])));
				valueWidth = Math.max(valueWidth, metrics.stringWidth(text(property[1])));
			}
			int lineHeight = metrics.getHeight();
			// Margins sit left, between the columns and right; names 40 and values 60 wide give
			// 118, and three 15-high rows give 57.
			int width = nameWidth + valueWidth + 3 * MARGIN, height = properties.size() * lineHeight + 2 * MARGIN;
			int left = MARGIN, top = view.getViewHeight() - height - MARGIN;
			g.setColor(BACKGROUND);
			g.fillRect(left, top, width, height);
			g.setColor(Color.WHITE);
			// drawString takes a baseline, so the ascent is added.
			int y = top + MARGIN + metrics.getAscent();
			for (String[] property : properties) {
				g.drawString(text(property[0]), left + MARGIN, y);
				g.drawString(text(property[1]), left + 2 * MARGIN + nameWidth, y);
				y += lineHeight;
			}
		}
		finally {
			g.dispose();
		}
	}

	private static String text(String value) {
		return (value == null) ? "" : value;
	}
}
