package com.torvibex.app.ext.panorama.util.blurring;

import com.torvibex.detection.detector.dataset.AnnotatedDataSet;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.awt.Dimension;
import java.util.ArrayList;

/**
 * An image of a photo that receives blur or erase zones: the key it was found under (an image
 * path or camera and file name), the photo, the image file and its size, and the zones gathered
 * for it.
 */
public final class AnnotateImageObject {

	// The key the image was found under
	private final String orbitKey;

	// The photo file name
	private final String orbitFileName;

	// The camera name, or null
	private final String orbitCameraName;

	// The image file
	private final String photoFileName;

	// The photo, or null when found by path only
	private final ObjectWrapper photoWrapper;

	// The size of the image, or null
	private final Dimension photoDimension;

	// The zones
	private final ArrayList<BlurZone> blurZones = new ArrayList<BlurZone>();
	private final ArrayList<EraseZone> eraseZones = new ArrayList<EraseZone>();

	/**
	 * Constructor with the size of the image.
	 *
	 * @param orbitKey        key the image was found under
	 * @param orbitFileName   photo file name
	 * @param orbitCameraName camera name, or null
	 * @param photoFileName   image file
	 * @param photoWrapper    photo, or null
	 * @param photoDimension  size of the image, or null when unknown
	 */
	public AnnotateImageObject(final String orbitKey, final String orbitFileName, final String orbitCameraName,
			final String photoFileName, final ObjectWrapper photoWrapper, final Dimension photoDimension) {
		this.orbitKey = orbitKey;
		this.orbitFileName = orbitFileName;
		this.orbitCameraName = orbitCameraName;
		this.photoFileName = photoFileName;
		this.photoWrapper = photoWrapper;
		this.photoDimension = photoDimension;
	}

	/**
	 * Constructor with the photo image opened (gives the size; the image is closed).
	 *
	 * @param orbitKey        key the image was found under
	 * @param orbitFileName   photo file name
	 * @param orbitCameraName camera name, or null
	 * @param photoFileName   image file
	 * @param photoWrapper    photo, or null
	 * @param photoImage      photo image, or null
	 */
	public AnnotateImageObject(final String orbitKey, final String orbitFileName, final String orbitCameraName,
			final String photoFileName, final ObjectWrapper photoWrapper, final PhotoImage photoImage) {
		this(orbitKey, orbitFileName, orbitCameraName, photoFileName, photoWrapper,
				photoImage == null ? null : new Dimension(photoImage.getWidth(), photoImage.getHeight()));
		if (photoImage != null) photoImage.close();
	}

	/**
	 * Checks if the image was found under a key.
	 *
	 * @param key key (image path, or camera and file name)
	 * @return true when the same
	 */
	public boolean sameOrbitKey(final String key) {
		return orbitKey != null && orbitKey.equals(key);
	}

	/** @return the key the image was found under */
	public String getOrbitKey() {
		return orbitKey;
	}

	/** @return the photo file name */
	public String getOrbitFileName() {
		return orbitFileName;
	}

	/** @return the camera name, or null */
	public String getOrbitCameraName() {
		return orbitCameraName;
	}

	/** @return the image file */
	public String getPhotoFileName() {
		return photoFileName;
	}

	/** @return the photo, or null */
	public ObjectWrapper getPhotoWrapper() {
		return photoWrapper;
	}

	/** @return the size of the image, or null when unknown */
	public Dimension getPhotoDimension() {
		return photoDimension;
	}

	/**
	 * Get the position of the photo.
	 *
	 * @return position, or null without photo
	 */
	public CRSCoordinate getPhotoCoordinate() {
		if (photoWrapper == null) return null;
		try {
			return AnnotatedDataSet.getPhotoCoord(photoWrapper.getDataSet().getDataSetDescription().getCRS(),
					photoWrapper.getObject());
		} catch (Exception e) {
			Message.printError("AnnotateImageObject", e, "Error while get photo coordinate of " + orbitFileName);
			return null;
		}
	}

	/**
	 * Add a blur zone.
	 *
	 * @param zone zone (null adds nothing)
	 */
	public void addBlurZone(final BlurZone zone) {
		if (zone != null) blurZones.add(zone);
	}

	/** @return the blur zones */
	public ArrayList<BlurZone> getBlurZones() {
		return blurZones;
	}

	/**
	 * Add an erase zone.
	 *
	 * @param zone zone (null adds nothing)
	 */
	public void addEraseZone(final EraseZone zone) {
		if (zone != null) eraseZones.add(zone);
	}

	/** @return the erase zones */
	public ArrayList<EraseZone> getEraseZones() {
		return eraseZones;
	}
}
