package com.torvibex.orbitx.uif.util;

import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

/**
 * Base of the mouse drag helpers of a viewport component: while the mouse is dragged, a frame
 * made from a snapshot of the component (taken at the first drag) is drawn straight on the
 * component; at the end the component is repainted.
 */
abstract class MouseDragTool {

	/** The viewport component dragged on. */
	protected final I_ViewportComponent viewportComponent;
	/** Point where the drag started (null before a press). */
	protected Point start = null;
	/** Current point of the drag. */
	protected Point current = null;
	/** True between a press and a release. */
	protected boolean dragging = false;

	private BufferedImage snapshot = null;
	private BufferedImage buffer = null;

	MouseDragTool(I_ViewportComponent viewportComponent) {
		this.viewportComponent = viewportComponent;
	}

	/** Start a drag at the point of a press. */
	protected void startDrag(MouseEvent e) {
		start = e.getPoint();
		current = start;
		dragging = true;
		snapshot = null;
	}

	/** Follow a drag: draw the frame for the point of the event. */
	protected void followDrag(MouseEvent e) {
		if (!dragging) {
			return;
		}
		current = e.getPoint();
		Component component = viewportComponent.getComponent();
		int width = component.getWidth();
		int height = component.getHeight();
		if (width <= 0 || height <= 0) {
			return;
		}
		/* Snapshot of the component as it was before the drag. */
		if (snapshot == null || snapshot.getWidth() != width || snapshot.getHeight() != height) {
			snapshot = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D sg = snapshot.createGraphics();
			component.paint(sg);
			sg.dispose();
		}
		/* Frame drawn off screen, then shown at once. */
		if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height) {
			buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		}
		Graphics2D bg = buffer.createGraphics();
		bg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		bg.setColor(component.getBackground());
		bg.fillRect(0, 0, width, height);
		paintFrame(bg, snapshot);
		bg.dispose();
		Graphics g = component.getGraphics();
		if (g != null) {
			g.drawImage(buffer, 0, 0, null);
			g.dispose();
		}
	}

	/** End a drag: the component draws itself again. */
	protected void endDrag(MouseEvent e) {
		current = e.getPoint();
		dragging = false;
		if (snapshot != null) {
			snapshot = null;
			viewportComponent.getComponent().repaint();
		}
	}

	/**
	 * Draw the frame of the current drag.
	 *
	 * @param g the graphics of the frame (the background is filled)
	 * @param snapshot the component before the drag
	 */
	protected abstract void paintFrame(Graphics2D g, BufferedImage snapshot);
}
