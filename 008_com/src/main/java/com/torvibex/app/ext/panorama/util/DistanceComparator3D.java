package com.torvibex.app.ext.panorama.util;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Orders photos of a project by their distance in space (x, y, z) to a reference position, the closest first.
 * Photos without position come last.
 */
public final class DistanceComparator3D implements Comparator<ObjectWrapper> {

	// The project
	private final Project project;

	// The reference position
	private final CRSCoordinate reference;

	// The distances computed, by photo
	private final HashMap<ObjectWrapper, Double> distances = new HashMap<ObjectWrapper, Double>();

	/**
	 * Constructor.
	 *
	 * @param project   project of the photos
	 * @param reference reference position
	 */
	public DistanceComparator3D(final Project project, final CRSCoordinate reference) {
		this.project = project;
		this.reference = reference;
	}

	/**
	 * Get the squared distance of a photo to the reference.
	 *
	 * @param photo photo
	 * @return squared distance, or infinity without position
	 */
	public double getDistance2(final ObjectWrapper photo) {
		final Double known = distances.get(photo);
		if (known != null) return known;
		double distance = Double.POSITIVE_INFINITY;
		final CRSCoordinate position = photo == null ? null : project.getPhotoPosition2(photo);
		if (position != null && reference != null) {
			final Coordinate p = position.transformTo(reference.getCRS()).getCoordinate();
			final Coordinate r = reference.getCoordinate();
			final double dx = p.getX() - r.getX(), dy = p.getY() - r.getY(), dz = p.getZ() - r.getZ();
			distance = dx * dx + dy * dy + dz * dz;
		}
		distances.put(photo, distance);
		return distance;
	}

	@Override
	public int compare(final ObjectWrapper o1, final ObjectWrapper o2) {
		return Double.compare(getDistance2(o1), getDistance2(o2));
	}
}
