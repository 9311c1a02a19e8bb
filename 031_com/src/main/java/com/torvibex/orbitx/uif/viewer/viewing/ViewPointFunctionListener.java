package com.torvibex.orbitx.uif.viewer.viewing;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;

/**
 * Listener of a {@link ViewPointFunction}.
 */
public interface ViewPointFunctionListener {

	/** Called when a point is picked in a view. */
	public void viewPointPlaced(ViewPointFunction function, CRSCoordinate position);
}
