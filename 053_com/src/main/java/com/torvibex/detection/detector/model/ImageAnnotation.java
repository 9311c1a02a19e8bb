package com.torvibex.detection.detector.model;

import com.torvibex.orbitx.photo.photo.PhotoProjection;

/**
 * The pixel objects annotated in one photo, with the projection of the photo.
 */
public final class ImageAnnotation {

	// The projection of the photo
	private final PhotoProjection projection;

	// The annotated objects
	private final PixelObject[] pixelObjects;

	// The photo name
	private final String photoName;

	// Use the center of the pixel bounds of the objects
	private final boolean useCenter;

	/**
	 * Constructor
	 *
	 * @param projection   projection of the photo
	 * @param pixelObjects annotated objects
	 * @param photoName    photo name
	 * @param useCenter    use the center of the pixel bounds of the objects
	 */
	public ImageAnnotation(PhotoProjection projection, PixelObject[] pixelObjects, String photoName, boolean useCenter) {
		this.projection = projection;
		this.pixelObjects = pixelObjects != null ? pixelObjects : new PixelObject[0];
		this.photoName = photoName;
		this.useCenter = useCenter;
	}

	/**
	 * Get the projection of the photo.
	 *
	 * @return projection
	 */
	public PhotoProjection getProjection() {
		return projection;
	}

	/**
	 * Get the annotated objects.
	 *
	 * @return pixel objects
	 */
	public PixelObject[] getPixelObjects() {
		return pixelObjects;
	}

	/**
	 * Get the photo name.
	 *
	 * @return name
	 */
	public String getPhotoName() {
		return photoName;
	}

	/**
	 * Checks if the center of the pixel bounds of the objects is used.
	 *
	 * @return use center?
	 */
	public boolean useCenter() {
		return useCenter;
	}
}
