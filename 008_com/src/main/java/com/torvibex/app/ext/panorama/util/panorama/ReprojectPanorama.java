package com.torvibex.app.ext.panorama.util.panorama;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.image.BufferedImage;

/**
 * Removes the rotations of a spherical panorama: the panorama is drawn again, of the same size,
 * as seen without pan, tilt and roll, with the optical centre in the middle of the image (the
 * layout of a processed panorama).
 */
public final class ReprojectPanorama {

	private ReprojectPanorama() {
	}

	/**
	 * Reproject a panorama without rotations.
	 *
	 * @param image   spherical panorama
	 * @param angles  pan, tilt and roll of the panorama (degrees, as x, y, z)
	 * @param originX optical centre of the panorama (ratio of the width)
	 * @param originY optical centre of the panorama (ratio of the height)
	 * @param monitor progress monitor, or null
	 * @return the panorama without rotations
	 */
	public static BufferedImage reproject(final BufferedImage image, final OPoint3D angles, final double originX,
			final double originY, final ProgressMonitor monitor) {
		final int width = image.getWidth(), height = image.getHeight();
		final OPoint3D center = new OPoint3D(0, 0, 0, false);
		final PhotoProjection source = new PhotoProjection(new PanoramaCamera("source", 0, width, height, originX, originY),
				null, center, angles.getX(), angles.getY(), angles.getZ());
		final PhotoProjection target = new PhotoProjection(new PanoramaCamera("target", 0, width, height, 0.5, 0.5),
				null, center, 0, 0, 0);
		final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		final OPoint3D direction = OPoint3D.create();
		final BufferPixelPosition pixel = BufferPixelPosition.create();
		if (monitor != null) monitor.newTask("Remove panorama rotations", 0, height);
		for (int y = 0; y < height; y++) {
			if (monitor != null) {
				if (monitor.shouldCancel()) break;
				monitor.position(y);
			}
			for (int x = 0; x < width; x++) {
				/* The ray of the new pixel, seen in the rotated panorama. */
				target.getDirectionWorld(0, x + 0.5, y + 0.5, direction);
				if (!source.getPixelPositionWorld(direction, pixel, false)) continue;
				final int sx = Math.floorMod((int) Math.floor(pixel.getXf()), width);
				final int sy = Math.min(height - 1, Math.max(0, (int) Math.floor(pixel.getYf())));
				result.setRGB(x, y, image.getRGB(sx, sy));
			}
		}
		Message.print("ReprojectPanorama", "Removed rotations " + angles + " of a " + width + "x" + height + " panorama");
		return result;
	}
}
