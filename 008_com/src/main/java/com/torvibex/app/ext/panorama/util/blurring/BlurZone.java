package com.torvibex.app.ext.panorama.util.blurring;

import java.awt.Rectangle;

/**
 * A zone of an image to blur, in pixels of the image.
 */
public final class BlurZone {

	// The zone
	private final Rectangle rectangle;

	/**
	 * Constructor.
	 *
	 * @param rectangle zone, in pixels of the image
	 */
	public BlurZone(final Rectangle rectangle) {
		this.rectangle = rectangle != null ? new Rectangle(rectangle) : new Rectangle();
	}

	/**
	 * Get the zone.
	 *
	 * @return zone, in pixels of the image (a copy)
	 */
	public Rectangle getRectangle() {
		return new Rectangle(rectangle);
	}

	@Override
	public String toString() {
		return "BlurZone[" + rectangle.x + "," + rectangle.y + "," + rectangle.width + "," + rectangle.height + "]";
	}
}
