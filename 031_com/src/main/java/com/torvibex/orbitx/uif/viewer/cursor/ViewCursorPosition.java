package com.torvibex.orbitx.uif.viewer.cursor;

import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;

/**
 * A position found by the 3D view cursor: the point, the plane of the object there (if known),
 * the outline of the cursor symbol drawn at the point and the error of the measurement.
 */
public final class ViewCursorPosition {

	private final String crs;
	private final OPoint3D position;
	private final OPlane3D objectPlane;
	private final OPoint3D[] symbolPoints;
	private final double errorDistance;
	private final OPoint3D[] usedPoints;

	/**
	 * Create a cursor position.
	 * @param crs The CRS of the view the position was found in
	 * @param position The point, in the view CRS
	 * @param objectPlane The plane of the object at the point, or null
	 * @param symbolPoints The outline of the cursor symbol, in the view CRS
	 * @param errorDistance The error of the point (mean distance of the used points to the plane), in meters
	 * @param usedPoints The points the position was computed from (may be empty)
	 */
	public ViewCursorPosition(String crs, OPoint3D position, OPlane3D objectPlane, OPoint3D[] symbolPoints, double errorDistance, OPoint3D[] usedPoints) {
		this.crs = crs;
		this.position = position.copy(false);
		this.objectPlane = objectPlane;
		this.symbolPoints = symbolPoints;
		this.errorDistance = errorDistance;
		this.usedPoints = usedPoints;
	}

	/** Return the CRS of the view the position was found in (the CRS of the point and the symbol). */
	public String getCRS() {
		return crs;
	}

	/** Return the point, in the view CRS. */
	public OPoint3D getPosition() {
		return position;
	}

	/** Return the plane of the object at the point, or null. */
	public OPlane3D getObjectPlane() {
		return objectPlane;
	}

	/** Return the outline of the cursor symbol, in the view CRS. */
	public OPoint3D[] getSymbolPoints() {
		return symbolPoints;
	}

	/** Return the error of the point, in meters. */
	public double getErrorDistance() {
		return errorDistance;
	}

	/** Return the points the position was computed from. */
	OPoint3D[] getUsedPoints() {
		return usedPoints;
	}
}
