package com.torvibex.detection.detector.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.tool.message.Message;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Date;

/**
 * The response helper class for when a user takes a snapshot
 */
public final class SnapshotResponse {

	// The snapshot 'created' image file
	private File snapshotImageFile;

	// The photo data
	private CRSCoordinate photoPosition;
	/**
	 * Holds heading as orientation and pitch as tilt. The getters use these names.
	 */
	private double orientation, tilt, fov;

	// The original image file
	private File originalImageFile;

	// The orbitPhotoId
	private String orbitPhotoId;

	// The pixel bounds
	private Rectangle2D.Double pixelBounds;

	// The created date
	private String createdDate;

	/**
	 * Constructor
	 * 
	 * @param snapshotImageFile
	 * @param photoPosition
	 * @param heading
	 * @param pitch
	 * @param fov
	 * @param originalImageFile
	 * @param orbitPhotoId
	 * @param bounds
	 */
	public SnapshotResponse(File snapshotImageFile, CRSCoordinate photoPosition, double heading, double pitch,
			double fov, File originalImageFile, String orbitPhotoId, Rectangle2D.Double bounds) {
		this.snapshotImageFile = snapshotImageFile;
		this.photoPosition = photoPosition;
		this.orientation = heading;
		this.tilt = pitch;
		this.fov = fov;
		this.originalImageFile = originalImageFile;
		this.orbitPhotoId = orbitPhotoId;
		// The bounds object is stored and returned as-is, so later changes to it are visible here.
		// It may be null.
		this.pixelBounds = bounds;

		// The creation time is fixed once, as a formatted string, when the object is constructed.
		this.createdDate = AttributeContentTypes.getDateTimeFormat().format(new Date());
	}

	/*
	 * Getters
	 */
	public final File getSnapshotImageFile() {
		return snapshotImageFile;
	}

	public final CRSCoordinate getPhotoPosition() {
		return photoPosition;
	}

	public final double getOrientation() {
		return orientation;
	}

	public final double getTilt() {
		return tilt;
	}

	public final double getFOV() {
		return fov;
	}

	public final File getOriginalImageFile() {
		return originalImageFile;
	}

	public final String getOrbitPhotoId() {
		return orbitPhotoId;
	}

	public final Rectangle2D.Double getPixelBounds() {
		return pixelBounds;
	}

	public final String getCreatedDate() {
		return createdDate;
	}

	/**
	 * Print the debugging information about the object
	 */
	public final void print() {
		Message.print("SnapshotResponse", "Snapshot image file = " + snapshotImageFile);
		// photoPosition must be non-null here, while pixelBounds is checked for null below.
		Message.print("SnapshotResponse", " - Photo position = " + photoPosition.toString());
		Message.print("SnapshotResponse", " - Orientation = " + orientation);
		Message.print("SnapshotResponse", " - Tilt = " + tilt);
		Message.print("SnapshotResponse", " - FOV = " + fov);
		Message.print("SnapshotResponse", " - Original image file = " + originalImageFile);
		Message.print("SnapshotResponse", " - Orbit Photo Id = " + orbitPhotoId);
		if (pixelBounds != null) {
			Message.print("SnapshotResponse", " - Pixel bounds = " + pixelBounds.toString());
		}
		Message.print("SnapshotResponse", " - Created date = " + createdDate);
	}

}
