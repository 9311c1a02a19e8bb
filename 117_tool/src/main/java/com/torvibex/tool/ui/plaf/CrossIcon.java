/*
 * Paints a square grey cross by drawing two diagonal strokes on a fixed 12-unit grid scaled to the
 * requested size.
 */
package com.torvibex.tool.ui.plaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;

import javax.swing.Icon;

class CrossIcon implements Icon {
	private int size;

	public CrossIcon(int size) {
		this.size = size;
	}

	@Override
	public int getIconHeight() {
		return size;
	}

	@Override
	public int getIconWidth() {
		return size;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Works on a copy, so the translation and scale stay off the caller's graphics.
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		g2d.translate(x, y);
		// A size of 24 gives a scale of 2: the strokes run from (4,4) to (20,20) and are 4 pixels
		// wide.
		float scale = size / 12f;
		g2d.scale(scale, scale);
		g2d.setColor(new Color(0x656565));
		g2d.setStroke(new BasicStroke(2));
		g2d.draw(new Line2D.Float(2f, 2f, 10f, 10f));
		g2d.draw(new Line2D.Float(2f, 10f, 10f, 2f));
		g2d.dispose();
	}
}
