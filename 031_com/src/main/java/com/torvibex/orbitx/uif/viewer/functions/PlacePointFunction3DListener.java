package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.geom.OPoint3D;

/**
 * Listener of a {@link PlacePointFunction3D}.
 */
public interface PlacePointFunction3DListener {

	/** Called after a point was placed, in the view CRS of the viewer. */
	public void pointPlaced(PlacePointFunction3D function, OPoint3D point);

	/** Called when placing points is finished. */
	public void finishedPointPlacement(PlacePointFunction3D function);
}
