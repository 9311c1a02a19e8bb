package com.torvibex.orbitx.uif.viewer.overlay;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.MapViewer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayDeque;
import java.util.TreeMap;

/**
 * Overlay showing frame statistics of a viewer (in debug mode): the frames drawn in the last
 * second, the time since the previous frame, the view size and the data loaded by its layers.
 */
public final class FrameStatisticsOverlay implements I_ViewportOverlay {

	private final MapViewer viewer;
	/** Times of the frames of the last second, in nanoseconds. */
	private final ArrayDeque<Long> frameTimes = new ArrayDeque<Long>();

	/** Create the overlay of a viewer. */
	public FrameStatisticsOverlay(MapViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
		long now = System.nanoTime();
		long previous = frameTimes.isEmpty() ? now : frameTimes.peekLast();
		frameTimes.addLast(now);
		while (now - frameTimes.peekFirst() > 1000000000L) frameTimes.removeFirst();
		String[] lines = {
			"Frames/s: " + frameTimes.size(),
			String.format("Frame time: %.1f ms", (now - previous) / 1.0e6),
			"View: " + viewDefinition.getViewWidth() + " x " + viewDefinition.getViewHeight(),
			String.format("Layer data: %.1f MB", viewer.getLayerMDataSize())};
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			int lineHeight = g.getFontMetrics().getHeight();
			int y = viewDefinition.getViewHeight() - lines.length * lineHeight - 4;
			for (String line : lines) {
				y += lineHeight;
				g.setColor(Color.BLACK);
				g.drawString(line, 9, y + 1);
				g.setColor(Color.WHITE);
				g.drawString(line, 8, y);
			}
		}
		finally {
			g.dispose();
		}
	}
}
