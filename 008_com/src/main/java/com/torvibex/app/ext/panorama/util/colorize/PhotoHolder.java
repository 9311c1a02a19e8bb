package com.torvibex.app.ext.panorama.util.colorize;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;

import java.awt.Dimension;

/**
 * A photo used to color a point cloud: its image file and size, its projection and position in
 * the metric CRS of the run, its time, and a color of its own to show which photo colored a point.
 */
public final class PhotoHolder {

	/** The photo project holding the photo. */
	public final PhotoProject project;

	/** The index of the photo in the project. */
	public final int index;

	/** The photo. */
	public final DataSetObject photo;

	/** The image file of the photo. */
	public String imageFileName;

	/** The size of the image. */
	public Dimension imageSize;

	/** The projection of the photo, in the metric CRS. */
	public PhotoProjection projection;

	/** The position of the photo, in the metric CRS. */
	public Coord3dDouble position;

	/** The time of the photo (GPS seconds). */
	public double timestamp;

	/** The color showing this photo (debug colors). */
	public int debugColor;

	/**
	 * Constructor.
	 *
	 * @param project photo project
	 * @param index   index of the photo in the project
	 * @param photo   photo
	 */
	public PhotoHolder(final PhotoProject project, final int index, final DataSetObject photo) {
		this.project = project;
		this.index = index;
		this.photo = photo;
	}

	/**
	 * Get the square of the horizontal distance from the photo to a place.
	 *
	 * @return squared distance, or infinity without position
	 */
	public double getDistance2(final double x, final double y) {
		if (position == null) return Double.POSITIVE_INFINITY;
		final double dx = position.getX() - x, dy = position.getY() - y;
		return dx * dx + dy * dy;
	}

	@Override
	public String toString() {
		return "PhotoHolder[" + index + ", " + imageFileName + "]";
	}
}
