package com.torvibex.orbitx.uif.viewer.viewing;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;

/**
 * A ground position found in a view, with the technique that found it and its source.
 */
public final class ViewGroundPosition {

	private final String name;
	private final String resource;
	private final CRSCoordinate position;

	/**
	 * Create a ground position.
	 * @param name How the position was found
	 * @param resource Where it was found (a viewer, a dataset)
	 * @param position The position
	 */
	public ViewGroundPosition(String name, String resource, CRSCoordinate position) {
		this.name = name;
		this.resource = resource;
		this.position = position;
	}

	/** Return how the position was found. */
	public String getName() {
		return name;
	}

	/** Return where the position was found. */
	public String getResource() {
		return resource;
	}

	/** Return the position in a CRS, or in its own CRS for null. */
	public CRSCoordinate getPosition(String crs) {
		if ((crs == null) || crs.equals(position.getCRS())) return position;
		return position.transformTo(crs);
	}
}
