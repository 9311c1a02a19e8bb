package com.torvibex.app.ext.moviemaker.model;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.uif.viewer.Viewer;

import java.util.Locale;

/**
 * One camera of a flight: the view position in a coordinate system with the view angles. The
 * field of view is the viewer's field of view in degrees for a perspective view, and its pixel
 * size for a parallel (2D) view, the value that the viewer takes in the same place.
 */
public final class Keyframe {

	private final String crs;
	private final double x, y, z;
	private final double pan, tilt, roll, fov;

	/**
	 * @param crs The coordinate system of the position.
	 * @param x The east coordinate.
	 * @param y The north coordinate.
	 * @param z The height.
	 * @param pan The pan angle, in degrees.
	 * @param tilt The tilt angle, in degrees.
	 * @param roll The roll angle, in degrees.
	 * @param fov The field of view in degrees (perspective view) or the pixel size (parallel view).
	 */
	public Keyframe(String crs, double x, double y, double z, double pan, double tilt, double roll, double fov) {
		this.crs = crs;
		this.x = x;
		this.y = y;
		this.z = z;
		this.pan = pan;
		this.tilt = tilt;
		this.roll = roll;
		this.fov = fov;
	}

	/**
	 * Take the current view of a viewer.
	 * @param viewer The viewer.
	 * @param crs The coordinate system wanted for the position, or null for the viewer's own.
	 * @return The camera of the viewer.
	 */
	public static Keyframe fromViewer(Viewer viewer, String crs) {
		/* The position, moved into the wanted system where it differs. */
		String viewCRS = viewer.getViewCRS();
		double px, py, pz;
		if ((crs == null) || (viewCRS == null) || crs.equals(viewCRS)) {
			OPoint3D position = viewer.getViewPosition();
			px = position.getX();
			py = position.getY();
			pz = position.getZ();
			crs = viewCRS;
		} else {
			Coordinate position = viewer.getViewPosition(crs);
			px = position.getX();
			py = position.getY();
			pz = position.getZ();
		}
		/* The zoom as the viewer takes it back. */
		double zoom = viewer.isPerspectiveProjection() ? viewer.getViewFOV() : viewer.getViewRasterPixelSize();
		return new Keyframe(crs, px, py, pz, viewer.getViewPan(), viewer.getViewTilt(), viewer.getViewRoll(), zoom);
	}

	/**
	 * Move a viewer to this camera.
	 * @param viewer The viewer.
	 * @param refresh True to render the view at once (preview), false to leave the view as shown.
	 */
	public void applyTo(Viewer viewer, boolean refresh) {
		viewer.setViewPosition(crs, new OPoint3D(x, y, z, false), pan, tilt, roll, fov, refresh);
	}

	/**
	 * The camera part of the way from one camera to the next: positions and zoom on a straight
	 * line, the pan the shorter way round (from 350 to 10 degrees through north).
	 * @param from The camera at 0.
	 * @param to The camera at 1.
	 * @param t The part of the way, from 0 to 1.
	 * @return The camera between both, in the system of the first.
	 */
	public static Keyframe interpolate(Keyframe from, Keyframe to, double t) {
		double turn = ((to.pan - from.pan) % 360.0 + 540.0) % 360.0 - 180.0;
		double pan = from.pan + turn * t;
		pan = ((pan % 360.0) + 360.0) % 360.0;
		return new Keyframe(from.crs,
				lerp(from.x, to.x, t), lerp(from.y, to.y, t), lerp(from.z, to.z, t),
				pan, lerp(from.tilt, to.tilt, t), lerp(from.roll, to.roll, t), lerp(from.fov, to.fov, t));
	}

	private static double lerp(double a, double b, double t) {
		return a + (b - a) * t;
	}

	/** @return The coordinate system of the position. */
	public String getCRS() {
		return crs;
	}

	/** @return The east coordinate. */
	public double getX() {
		return x;
	}

	/** @return The north coordinate. */
	public double getY() {
		return y;
	}

	/** @return The height. */
	public double getZ() {
		return z;
	}

	/** @return The pan angle in degrees, from 0 to 360. */
	public double getPan() {
		return pan;
	}

	/** @return The tilt angle in degrees. */
	public double getTilt() {
		return tilt;
	}

	/** @return The roll angle in degrees. */
	public double getRoll() {
		return roll;
	}

	/** @return The field of view (perspective) or pixel size (parallel). */
	public double getFOV() {
		return fov;
	}

	@Override
	public String toString() {
		return String.format(Locale.ROOT, "%.2f, %.2f, %.2f  pan %.0f tilt %.0f", x, y, z, pan, tilt);
	}
}
