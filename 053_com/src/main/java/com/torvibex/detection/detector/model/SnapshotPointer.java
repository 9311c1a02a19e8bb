package com.torvibex.detection.detector.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.tool.asset.AssetInventoryNames;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.message.Message;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;

/**
 * The snapshot pointer helper class for when a user takes a detector snapshot
 */
public final class SnapshotPointer {

	// The current position
	private CRSCoordinate position;

	// The objectId
	private String objectId;

	// The target directory for the photo
	private File targetDirectory;

	// Add or replace an existing snapshot?
	private boolean addOrReplace = true;

	// Which image to replace?
	private int replaceIndex;

	// The created snapshots
	private ArrayList<SnapshotResponse> createdSnapshots;

	// The resolution options (-1 = none, 0 = pixels, 1 = meters)
	private int resolutionUnit;
	/**
	 * The defaults are 800x800 pixels and 2x2 meters, and they are kept even while resolutionUnit
	 * is -1. Each setter changes only its own pair and switches the unit, so the last setter
	 * called wins.
	 */
	private int pixelWidth, pixelHeight;
	private double meterWidth, meterHeight;

	/**
	 * Constructor
	 * 
	 * @param position
	 * @param objectId
	 * @param targetDirectory
	 * @param addOrReplace
	 */
	public SnapshotPointer(CRSCoordinate position, String objectId, File targetDirectory, boolean addOrReplace) {
		this.position = position;
		this.objectId = objectId;
		this.targetDirectory = targetDirectory;
		this.addOrReplace = addOrReplace;

		// The defaults
		this.replaceIndex = 0;
		this.createdSnapshots = new ArrayList<SnapshotResponse>();

		this.resolutionUnit = -1;
		this.pixelWidth = 800;
		this.pixelHeight = 800;
		this.meterWidth = 2;
		this.meterHeight = 2;
	}

	/**
	 * Get the position
	 * 
	 * @return
	 */
	public final CRSCoordinate getPosition() {
		return position;
	}

	/**
	 * Get the object id
	 * 
	 * @return
	 */
	public final String getObjectId() {
		return objectId;
	}

	/**
	 * Get a new image file depending upon the add/replace setting
	 * 
	 * @return
	 */
	public final File getNewImageFile() {
		String name = AssetInventoryNames.getObjectPrefixName(objectId);
		// addOrReplace true means add the next image file. False means replace, and successive
		// calls target index 0, 1, 2 and so on.
		if (!addOrReplace) {
			// It's a replace
			File f = AssetUtils.getReplaceImageFile(targetDirectory, replaceIndex, name);
			replaceIndex++;
			return f;
		}
		return AssetUtils.getNextImageFile(targetDirectory, name);
	}

	/**
	 * Add a new created snapshot
	 * 
	 * @param imageFile
	 * @param photoPosition
	 * @param heading
	 * @param pitch
	 * @param fov
	 * @param originalImageFile
	 * @param orbitPhotoId
	 * @param pixBnds
	 */
	public final void addNewCreatedSnapshots(File imageFile, CRSCoordinate photoPosition, double heading, double pitch,
			double fov, File originalImageFile, String orbitPhotoId, Rectangle2D.Double pixBnds) {
		Message.print("SnapshotPointer", "Add new created snapshot : " + imageFile.getAbsolutePath());
		SnapshotResponse snapshotResponse = new SnapshotResponse(imageFile, photoPosition, heading, pitch, fov,
				originalImageFile, orbitPhotoId, pixBnds);
		createdSnapshots.add(snapshotResponse);
	}

	/**
	 * Get the created snapshots
	 */
	public final ArrayList<SnapshotResponse> getCreatedSnapshots() {
		// Returns the live list itself, so changes made by the caller affect this object.
		return createdSnapshots;
	}

	/*
	 * The resolution options
	 */
	public final void setResolutionInPixels(int width, int height) {
		resolutionUnit = 0;
		this.pixelWidth = width;
		this.pixelHeight = height;
	}

	public final void setResolutionInMeters(double width, double height) {
		resolutionUnit = 1;
		this.meterWidth = width;
		this.meterHeight = height;
	}

	/**
	 * Does this object have a resolution option?
	 * 
	 * @return
	 */
	public final boolean hasResolutionOption() {
		// Only the constructor (-1) and the two setters (0 and 1) assign the unit.
		if (resolutionUnit != -1) {
			return true;
		}
		return false;
	}

	public final int getResolutionUnit() {
		return resolutionUnit;
	}

	public final int[] getResolutionInPixels() {
		return new int[] { pixelWidth, pixelHeight };
	}

	public final double[] getResolutionInMeters() {
		return new double[] { meterWidth, meterHeight };
	}

	/**
	 * Print the debugging information about this object
	 */
	public final void print() {
		// position must be non-null here.
		Message.print("SnapshotPointer", "Position = " + position.toString());
		Message.print("SnapshotPointer", "Object id = " + objectId);
		Message.print("SnapshotPointer", "Target directory = " + targetDirectory);
		Message.print("SnapshotPointer", "Add or replace? " + addOrReplace);

		// The created snapshots
		Message.print("SnapshotPointer", "Created snapshots = " + createdSnapshots.size());
		for (int i = 0; i < createdSnapshots.size(); i++) {
			SnapshotResponse sr = createdSnapshots.get(i);
			sr.print();
		}

		// The resolution options
		boolean hasResolution = hasResolutionOption();
		Message.print("SnapshotPointer", "Resolution option? " + hasResolution);
		if (hasResolution) {
			if (resolutionUnit == 0) {
				Message.print("SnapshotPointer", "Snapshot width (in pixels) = " + pixelWidth);
				Message.print("SnapshotPointer", "Snapshot height (in pixels) = " + pixelHeight);
			} else if (resolutionUnit == 1) {
				Message.print("SnapshotPointer", "Snapshot width (in meters) = " + meterWidth);
				Message.print("SnapshotPointer", "Snapshot height (in meters) = " + meterHeight);
			} else {
				// Not reachable through this class, since only -1, 0 and 1 are ever assigned.
				Message.printWarning("SnapshotPointer", "Incorrect 'resolution unit'! --> " + resolutionUnit);
			}
		}
	}

}
