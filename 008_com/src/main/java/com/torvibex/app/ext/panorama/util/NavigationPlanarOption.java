package com.torvibex.app.ext.panorama.util;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

/**
 * A planar photo next to the one shown (up, down, left or right of it) that the viewer can move
 * to: its photo id, the photo and its position.
 */
public final class NavigationPlanarOption {

	// The photo id
	private final String photoId;

	// The photo
	private final ObjectWrapper photo;

	// The position of the photo
	private final OPoint3D position;

	/**
	 * Constructor.
	 *
	 * @param photoId  photo id
	 * @param photo    photo
	 * @param position position of the photo (in the projection of the photo shown)
	 */
	public NavigationPlanarOption(final String photoId, final ObjectWrapper photo, final OPoint3D position) {
		this.photoId = photoId;
		this.photo = photo;
		this.position = position;
	}

	/** @return the photo id */
	public String getPhotoId() {
		return photoId;
	}

	/** @return the photo */
	public ObjectWrapper getPhoto() {
		return photo;
	}

	/** @return the position of the photo */
	public OPoint3D getPosition() {
		return position;
	}
}
