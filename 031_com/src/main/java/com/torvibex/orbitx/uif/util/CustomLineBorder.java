package com.torvibex.orbitx.uif.util;

import java.awt.Color;

import javax.swing.border.MatteBorder;

/**
 * A line border with its own thickness on each side.
 */
public class CustomLineBorder extends MatteBorder {

	private static final long serialVersionUID = 1L;

	/**
	 * @param color the color of the line
	 * @param top thickness at the top
	 * @param left thickness at the left
	 * @param bottom thickness at the bottom
	 * @param right thickness at the right
	 */
	public CustomLineBorder(Color color, int top, int left, int bottom, int right) {
		super(top, left, bottom, right, color);
	}
}
