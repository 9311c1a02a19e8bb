/*
 * Snapshot of a viewer's state: its id, render mode (one of the RENDER_MODE_ values), position,
 * optional photo position, pan, tilt, field of view and ground height. The fields are public and
 * set directly.
 */
package com.torvibex.orbitx.publisher.publics.model;

import dalratra.mapping3d.sdk.viewer.Coordinate;

public class ViewState {

	public static final String TYPE = "V";
	
	public static final String RENDER_MODE_2D = "2d";
	public static final String RENDER_MODE_3D = "3d";
	public static final String RENDER_MODE_PHOTO_SPHERICAL = "photo_spherical";
	public static final String RENDER_MODE_PHOTO_PLANAR = "photo_uav";
	public static final String RENDER_MODE_PHOTO_OBLIQUE = "photo_oblique";

	/**
	 * Sentinel for an unknown ground height, which is also groundHeight's starting value. Test for
	 * it before using the height as a real elevation.
	 */
	public static final double GROUND_UNDEFINED = -9999.0;
	
	public String viewId = null;
	public String renderMode = null;
	public Coordinate viewPosition = null;
	public PhotoPosition photoPosition = null;
	public double viewPan = 0.0;
	public double viewTilt = 0.0;
	public double viewFOV = 0.0;
	public double groundHeight = GROUND_UNDEFINED;

	@Override
	public String toString() {
		return "[ViewState:viewId=" + viewId + 
				",renderMode=" + renderMode + 
				",viewPosition=" + viewPosition + 
				",photoPosition=" + photoPosition +
				",viewPan=" + viewPan + 
				",viewTilt=" + viewTilt + 
				",viewFOV=" + viewFOV +
				",groundHeight=" + groundHeight +
				"]";
	}	
	
}
