package com.torvibex.orbitx.uif.util;

import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import java.awt.Color;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;

/**
 * Draws a line while the mouse is dragged on a viewport component (select along a line).
 */
public class MouseDragLine extends MouseDragShape {

	/**
	 * @param viewportComponent the viewport component
	 * @param color the color of the line
	 * @param stroke the stroke of the line (null for a thin line)
	 * @param filled true to fill (a line has no inside)
	 */
	public MouseDragLine(I_ViewportComponent viewportComponent, Color color, Stroke stroke, boolean filled) {
		super(viewportComponent, color, stroke, filled);
	}

	@Override
	protected Shape createShape(Point from, Point to) {
		return new Line2D.Double(from, to);
	}
}
