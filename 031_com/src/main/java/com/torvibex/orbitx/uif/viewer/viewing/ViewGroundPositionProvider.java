package com.torvibex.orbitx.uif.viewer.viewing;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import java.util.ArrayList;

/**
 * Finds ground positions and heights for the {@link ViewingManager} (for example from point
 * clouds or elevation models of a project). First class providers are asked before the others.
 */
public interface ViewGroundPositionProvider {

	/** Determine whether the provider is asked before the others. */
	public boolean isFirstClassProvider();

	/**
	 * Find the ground position under a position of the 2D map.
	 * @param name Text identifying the request in messages
	 * @param map2DPosition The position
	 * @param withPointCloud True to search point clouds
	 * @param withDem True to search elevation models
	 * @param precedenceFiles Files to search first
	 * @return The position, or null
	 */
	public ViewGroundPosition createGroundPositionWithMap2DCoordinate(String name, CRSCoordinate map2DPosition, boolean withPointCloud,
		boolean withDem, ArrayList<String> precedenceFiles);

	/** Find the ground position under a pixel of a 3D viewer, or null. */
	public ViewGroundPosition createGroundPositionWithView3DPixelCoordinate(String name, MapViewer viewer, int x, int y,
		boolean withPointCloud, boolean withDem, ArrayList<String> precedenceFiles);

	/** Find the ground height under a pixel of a 3D viewer, or null. */
	public Double calculateGroundHeight(String name, MapViewer viewer, int x, int y, boolean withPointCloud, boolean withDem,
		ArrayList<String> precedenceFiles);

	/** Find the ground height under a position of a 2D map, or null. */
	public Double calculateGroundHeight(String name, I_ViewportComponent viewportComponent, CRSCoordinate map2DCoordinate,
		boolean withPointCloud, boolean withDem, ArrayList<String> precedenceFiles);
}
