package com.torvibex.app.ext.blur_registration;

import java.awt.Dimension;

/**
 * The boxes placed over a photo: a shape (rectangle, for number plates, or square, for faces)
 * and a size (small, big, or free, drawn by dragging). The values are those the side bar answers
 * from its radio buttons.
 */
final class BlurBoxTypes {

	/** A rectangle twice as wide as high. */
	static final int RECTANGLE = 101;
	/** A square. */
	static final int SQUARE = 102;

	/** The small box. */
	static final int SMALL = 201;
	/** The big box. */
	static final int BIG = 202;
	/** A box drawn by dragging. */
	static final int FREE = 203;

	/** The shapes, the first one being the default. */
	static final int[] types = {RECTANGLE, SQUARE};

	/** The sizes, the first one being the default. */
	static final int[] sizes = {SMALL, BIG, FREE};

	/** Height of a small box on screen, in pixels; a big box is twice as high. */
	static final int SMALL_HEIGHT = 24;

	private BlurBoxTypes() {
	}

	/**
	 * The size of a box on screen.
	 * @param type RECTANGLE or SQUARE.
	 * @param size SMALL or BIG (a FREE box has the size it is drawn).
	 * @return The width and height in screen pixels.
	 */
	static Dimension getScreenSize(int type, int size) {
		int height = (size == BIG) ? 2 * SMALL_HEIGHT : SMALL_HEIGHT;
		int width = (type == RECTANGLE) ? 2 * height : height;
		return new Dimension(width, height);
	}
}
