package com.torvibex.orbitx.uif.viewer.overlay;

import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;

/**
 * The navigation entry points of the viewer overlays.
 */
public final class NavigationOverlay {

	private NavigationOverlay() {
	}

	/**
	 * Show all data of a viewer from the top, north up; a viewer without a view CRS takes the
	 * CRS of its data.
	 * @param animated True to move the view smoothly
	 */
	public static void doTop(Viewer viewer, boolean animated) {
		NavigationActions.doTopAnimated(viewer, viewer.getLayerDataBounds(), 0.0, animated);
	}
}
