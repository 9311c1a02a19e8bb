package com.torvibex.app.ext.panorama.util.colorize;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The photos closest to a place (the centre of a grid cell), at most a given number: the
 * candidates to color the points of the cell. Asked for the photos of a point, it gives them
 * sorted from the closest to that point.
 */
public final class ClosestPhotoList {

	// The place
	private final Coord2dDouble center;

	// The number of photos kept
	private final int capacity;

	// The photos kept, closest first
	private final ArrayList<PhotoHolder> photos = new ArrayList<PhotoHolder>();

	/**
	 * Constructor.
	 *
	 * @param center   place (metric)
	 * @param capacity number of photos kept (at least 1)
	 */
	public ClosestPhotoList(final Coord2dDouble center, final int capacity) {
		this.center = center;
		this.capacity = Math.max(1, capacity);
	}

	/**
	 * Offer a photo: it is kept when it is among the closest to the place.
	 *
	 * @param photo photo (with its position)
	 */
	public void addPhoto(final PhotoHolder photo) {
		if (photo == null || photo.position == null) return;
		final double distance = photo.getDistance2(center.getX(), center.getY());
		/* Insert in distance order. */
		int i = photos.size();
		while (i > 0 && photos.get(i - 1).getDistance2(center.getX(), center.getY()) > distance) i--;
		if (i >= capacity) return;
		photos.add(i, photo);
		if (photos.size() > capacity) photos.remove(photos.size() - 1);
	}

	/** @return the number of photos kept */
	public int size() {
		return photos.size();
	}

	/**
	 * Get the photos kept, sorted from the closest to a point.
	 *
	 * @param position point (metric)
	 * @return photos (empty when none was kept)
	 */
	public PhotoHolder[] getClosestPhotos(final Coord2dDouble position) {
		final PhotoHolder[] result = photos.toArray(new PhotoHolder[0]);
		Arrays.sort(result, Comparator.comparingDouble(p -> p.getDistance2(position.getX(), position.getY())));
		return result;
	}
}
