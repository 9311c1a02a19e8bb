package com.torvibex.orbitx.uif.viewer.cursor;

import com.torvibex.orbit.core.render.buffer.ViewSurface;

/**
 * Computes the position of the 3D view cursor in place of the rendered surface, for example on a
 * plane. A {@link ViewCursor} uses it when one is set.
 */
public interface CursorPositionCalculator {

	/**
	 * Compute the cursor position at a pixel.
	 * @param viewSurface The surface of the view the pixel belongs to
	 * @param x The pixel column
	 * @param y The pixel row
	 * @param snap True to snap to the nearest rendered point where the calculator can
	 * @param screenDPI The screen resolution, to size the cursor symbol
	 * @return The position, or null if there is none at the pixel
	 */
	public ViewCursorPosition calculatePosition(ViewSurface viewSurface, int x, int y, boolean snap, double screenDPI);
}
