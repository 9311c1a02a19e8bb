package com.torvibex.app.ext.panorama.util;

/**
 * Told when an image being loaded has more of its pixels (a higher resolution or a new part), so
 * that what shows it is drawn again.
 */
public interface ImageUpdateListener {

	/**
	 * The image has new pixels.
	 */
	void updatedImage();
}
