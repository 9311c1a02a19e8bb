package com.torvibex.orbitx.uif.util;

import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/**
 * Draws a box while the mouse is dragged on a viewport component (zoom or select a box).
 */
public class MouseDragBox extends MouseDragShape {

	/**
	 * @param viewportComponent the viewport component
	 * @param color the color of the box
	 */
	public MouseDragBox(I_ViewportComponent viewportComponent, Color color) {
		this(viewportComponent, color, null, false);
	}

	/**
	 * @param viewportComponent the viewport component
	 * @param color the color of the box
	 * @param stroke the stroke of the outline (null for a thin line)
	 * @param filled true to fill the box with a light color
	 */
	public MouseDragBox(I_ViewportComponent viewportComponent, Color color, Stroke stroke, boolean filled) {
		super(viewportComponent, color, stroke, filled);
	}

	@Override
	protected Shape createShape(Point from, Point to) {
		return new Rectangle2D.Double(Math.min(from.x, to.x), Math.min(from.y, to.y), Math.abs(to.x - from.x),
				Math.abs(to.y - from.y));
	}
}
