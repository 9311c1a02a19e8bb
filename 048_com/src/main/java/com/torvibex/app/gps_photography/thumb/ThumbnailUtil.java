package com.torvibex.app.gps_photography.thumb;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * 
 * Thumbnail utilities.
 *
 */
public class ThumbnailUtil {

	/**
	 * Generate a scaled image.
	 * 
	 * @param image     original image
	 * @param maxWidth  max width of resulting image
	 * @param maxHeight max height of resulting image
	 * @return the scaled image
	 */
	public static Image generateThumb(Image image, int maxWidth, int maxHeight) {
		// A negative maxWidth disables scaling and returns the original image.
		if (maxWidth < 0)
			return image;
		double aspectRatio = (double) image.getWidth(null) / (double) image.getHeight(null);
		// Fits height first, then clamps width. 4000x3000 into 350x350 gives 467 wide, clamped to
		// 350 wide by ceil(262.5) = 263 high.
		double height = Math.ceil(maxHeight);
		double width = Math.ceil(height * aspectRatio);
		if (width > maxWidth) {
			width = maxWidth;
			height = Math.ceil(width / aspectRatio);
		}
		BufferedImage result = new BufferedImage((int) width, (int) height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D) result.getGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2d.drawImage(image, 0, 0, (int) width, (int) height, null);
		g2d.dispose();
		return result;
	}

	/**
	 * Gets the reference (file path) to the thumbnail.
	 * 
	 * @param file file containing the thumbnail
	 * @return file reference.
	 */
	public static String getUniqueReference(File file) {
		// The raw path, not a canonical one, so one file reached by two paths gets two cache
		// entries.
		return file.getPath();
	}

}
