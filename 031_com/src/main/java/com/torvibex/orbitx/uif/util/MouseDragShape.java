package com.torvibex.orbitx.uif.util;

import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

/**
 * Base of the helpers that draw a shape (box, line, circle) while the mouse is dragged on a
 * viewport component; the release gives the start and end points of the drag.
 */
abstract class MouseDragShape extends MouseDragTool {

	/** Alpha of the fill of a filled shape. */
	private static final int FILL_ALPHA = 48;

	private Color color;
	private final Stroke stroke;
	private final boolean filled;

	MouseDragShape(I_ViewportComponent viewportComponent, Color color, Stroke stroke, boolean filled) {
		super(viewportComponent);
		this.color = color;
		this.stroke = (stroke != null) ? stroke : new BasicStroke(1f);
		this.filled = filled;
	}

	/**
	 * @param color the color of the shape
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Start the shape at the point pressed.
	 *
	 * @param e the mouse event
	 */
	public void mousePressed(MouseEvent e) {
		startDrag(e);
	}

	/**
	 * Draw the shape to the point dragged to.
	 *
	 * @param e the mouse event
	 */
	public void mouseDragged(MouseEvent e) {
		followDrag(e);
	}

	/**
	 * End the shape.
	 *
	 * @param e the mouse event
	 * @return the start and end points {x1, y1, x2, y2} in component pixels, or null without press
	 */
	public int[] mouseReleased(MouseEvent e) {
		if (!dragging) {
			return null;
		}
		endDrag(e);
		return new int[] { start.x, start.y, current.x, current.y };
	}

	@Override
	protected void paintFrame(Graphics2D g, BufferedImage snapshot) {
		g.drawImage(snapshot, 0, 0, null);
		Shape shape = createShape(start, current);
		if (filled) {
			g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), FILL_ALPHA));
			g.fill(shape);
		}
		g.setColor(color);
		g.setStroke(stroke);
		g.draw(shape);
	}

	/**
	 * @return the shape from the start to the current point of the drag
	 */
	protected abstract Shape createShape(Point from, Point to);
}
