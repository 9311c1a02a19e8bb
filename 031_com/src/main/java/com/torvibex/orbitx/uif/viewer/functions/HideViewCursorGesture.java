package com.torvibex.orbitx.uif.viewer.functions;

/**
 * A mouse gesture that can hide the 3D view cursor while it is active, for example because it
 * draws its own cursor.
 */
public interface HideViewCursorGesture {

	/** Determine whether the view cursor stays visible while the gesture is active. */
	public boolean isViewCursorVisible();
}
