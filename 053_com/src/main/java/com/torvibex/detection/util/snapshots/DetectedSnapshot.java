package com.torvibex.detection.util.snapshots;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

/**
 * A snapshot taken of a detected feature, as recorded in the link photos file (see
 * {@link SnapshotsParameters#getDetectedSnapshots(java.io.File)}): the view (pan, tilt, field of
 * view) and the position of the feature with its CRS.
 */
public final class DetectedSnapshot {

	private final int id;
	private final String name;
	private final double pan;
	private final double tilt;
	private final double fov;
	private final Coord3dDouble coord;
	private final String coordCRS;
	private final String type;

	/**
	 * @param id       feature id
	 * @param name     snapshot (image) name
	 * @param pan      pan angle
	 * @param tilt     tilt angle
	 * @param fov      field of view
	 * @param x        x of the position
	 * @param y        y of the position
	 * @param z        z of the position
	 * @param coordCRS CRS of the position
	 * @param type     snapshot type
	 */
	public DetectedSnapshot(int id, String name, double pan, double tilt, double fov, double x, double y, double z,
			String coordCRS, String type) {
		this.id = id;
		this.name = name;
		this.pan = pan;
		this.tilt = tilt;
		this.fov = fov;
		this.coord = new Coord3dDouble(x, y, z);
		this.coordCRS = coordCRS;
		this.type = type;
	}

	/** @return the feature id */
	public int getId() {
		return id;
	}

	/** @return the snapshot (image) name */
	public String getName() {
		return name;
	}

	/** @return the pan angle */
	public double getPan() {
		return pan;
	}

	/** @return the tilt angle */
	public double getTilt() {
		return tilt;
	}

	/** @return the field of view */
	public double getFOV() {
		return fov;
	}

	/** @return the position */
	public Coordinate getCoord() {
		return coord;
	}

	/** @return the CRS of the position */
	public String getCoordCRS() {
		return coordCRS;
	}

	/** @return the snapshot type */
	public String getType() {
		return type;
	}
}
