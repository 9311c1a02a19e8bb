package com.torvibex.orbitx.uif.util;

import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;

/**
 * Draws a circle while the mouse is dragged on a viewport component: the press is the centre,
 * the current point is on the rim.
 */
public class MouseDragCircle extends MouseDragShape {

	/**
	 * @param viewportComponent the viewport component
	 * @param color the color of the circle
	 * @param stroke the stroke of the outline (null for a thin line)
	 * @param filled true to fill the circle with a light color
	 */
	public MouseDragCircle(I_ViewportComponent viewportComponent, Color color, Stroke stroke, boolean filled) {
		super(viewportComponent, color, stroke, filled);
	}

	@Override
	protected Shape createShape(Point from, Point to) {
		double radius = from.distance(to);
		return new Ellipse2D.Double(from.x - radius, from.y - radius, 2 * radius, 2 * radius);
	}
}
