package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorPosition;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawUtil;
import com.torvibex.orbitx.uif.viewer.measure2.model.SnapPoint;

import java.awt.Component;

/**
 * One picked point in one viewer. It holds the projection at pick time and the pixel, plus an
 * optional world position, cursor position, snap and plane.
 */
public final class ViewerMeasurement {
	private MapViewer viewer;
	private ViewProjection projection;
	private OPoint3D pixel;
	private OPoint3D worldPosition;
	private ViewCursorPosition cursorPosition;
	private SnapPoint snap;
    private OPlane3D plane;
    private Component viewerComponent;

	/**
	 * Constructor
	 * @param v
	 * @param proj
	 * @param pixel
	 * @param worldPosition
	 */
	public ViewerMeasurement(MapViewer v, ViewProjection proj, OPoint3D pixel, OPoint3D worldPosition) {
		this.viewer = v;
		this.projection = proj;
		// Goes through setPixel so the stored pixel is always the asImmutable form. pixel and v
		// must not be null.
		setPixel(pixel);
		this.worldPosition = worldPosition;
		this.snap = null;
		this.plane = null;
		// The Swing component is captured at construction. A later change on the viewer is seen
		// only through setViewerComponent.
		this.viewerComponent = v.getViewComponent().getComponent();
	}
	
	/**
	 * Static function to create a ViewerMeasurement with cursor position
	 * @param v
	 * @param projection
	 * @param pixel
	 * @param position
	 * @return
	 */
	public static ViewerMeasurement createWithCursorPosition(MapViewer v, ViewProjection projection, OPoint3D pixel, ViewCursorPosition position) {
		ViewerMeasurement measurement = null;
		// A null cursor position leaves worldPosition null.
		if (position == null) {
			measurement = new ViewerMeasurement(v, projection, pixel, null);
		}
		else {
			measurement = new ViewerMeasurement(v, projection, pixel, position.getPosition());
		}
		// cursorPosition has no setter. It is set only here, in copy and in copyTo.
		measurement.cursorPosition = position;
		return measurement;
	}
	
	/**
	 * Getter for viewer
	 * @return
	 */
	public final MapViewer getViewer() {
		return viewer;
	}

	/**
	 * Getter for view component
	 * @return
	 */
	public final ViewerComponent getViewComponent() {
		return viewer.getViewComponent();
	}

	/**
	 * Is the view component equals to v
	 * @param v
	 * @return
	 */
	public final boolean sameViewComponent(ViewerComponent v) {
		return (getViewComponent() == v);
	}

	/**
	 * Getter for View projection
	 * @return
	 */
	public final ViewProjection getProjection() {
		return projection;
	}
	
	/**
	 * Getter of pixel
	 * @return
	 */
	public final OPoint3D getPixel() {
		return pixel;
	}
	
	/**
	 * Setter for pixel
	 * @param pixel
	 */
	public final void setPixel(OPoint3D pixel) {
		this.pixel = pixel.asImmutable();
	}

	/**
	 * Getter for world position
	 * @return
	 */
	public final OPoint3D getWorldPosition() {
		return worldPosition;
	}

	/**
	 * Getter for world coordinate, using the view projection CRS
	 * @return
	 */
	public final CRSCoordinate getWorldCoordinate() {
		// Null without a world position. The coordinate is tagged with the projection's CRS, so
		// worldPosition must be expressed in that CRS.
		if (worldPosition == null) return null;
		return new CRSCoordinate(projection.getCRS(), worldPosition.getCoordinate());
	}

	/**
	 * Setter for world position
	 * @param worldPosition
	 */
	public final void setWorldPosition(OPoint3D worldPosition) {
		this.worldPosition = worldPosition;
	}
	
	/**
	 * Getter for cursor position
	 * @return
	 */
	public final ViewCursorPosition getCursorPosition() {
		return cursorPosition;
	}
	
	/**
	 * Is snap?
	 * @return
	 */
	public final boolean isSnap() {
		if (snap != null) return true;
		return false;
	}

	/**
	 * Setter for snap point
	 * @param sp
	 */
	public final void setSnap(SnapPoint sp) {
		snap = sp;		
	}

	/**
	 * Getter for snap coordinate
	 * @return
	 */
	public final CRSCoordinate getSnapCoordinate() {
		if (snap == null) return null;
		return snap.getCoordinate();
	}
	
	/**
	 * Return true if snap has changed the z
	 * @return
	 */
	public final boolean isSnapZChanged() {
		if (snap == null) return false;
		return snap.isZChanged();
	}
	
	/**
	 * Getter for plane
	 * @return
	 */
	public final OPlane3D getPlane() {
		return plane;
	}
	
	/**
	 * Setter for plane
	 * @param plane
	 */
	public final void setPlane(OPlane3D plane) {
		this.plane = plane;
	}
	
	/**
	 * Getter for viewer component
	 * @return
	 */
	public final Component getViewerComponent() {
		return viewerComponent;
	}

	/**
	 * Setter for viewer component
	 * @param viewerComponent
	 */
	public final void setViewerComponent(Component viewerComponent) {
		this.viewerComponent = viewerComponent;
	}
	
	/**
	 * Return a new ray at distance
	 * @param dist
	 * @return
	 */
	public final OLine3D getRay(double dist) {
		OLine3D line = DrawUtil.getLineRayFromPixel(projection, pixel);
		line.getPointAtDistanceTo(dist, line.getPoint1());
		return line;
	}
	
	/**
	 * Copy the measurement
	 * @return
	 */
	public final ViewerMeasurement copy() {
		// Shallow copy: projection, snap, plane and cursor position are shared with the original.
		ViewerMeasurement measurement = new ViewerMeasurement(viewer, projection, pixel, worldPosition);
		measurement.cursorPosition = cursorPosition;
		measurement.snap = snap;
		measurement.plane = plane;
		measurement.viewerComponent = viewerComponent;
		return measurement;
	}

	/**
	 * Copy this measurement into measurement
	 * @param measurement
	 */
	public final void copyTo(ViewerMeasurement measurement) {
		// Overwrites every field of the target, including its viewer and component.
		measurement.viewer = viewer;
		measurement.projection = projection;
		measurement.pixel = pixel;
		measurement.worldPosition = worldPosition;
		measurement.cursorPosition = cursorPosition;
		measurement.snap = snap;
		measurement.plane = plane;
		measurement.viewerComponent = viewerComponent;
	}

	/**
	 * Measurement equality
	 * @return
	 */
	public final boolean same(ViewerMeasurement m) {
		// Equality looks only at projection and pixel. World position, snap and plane are ignored,
		// and m must not be null.
		if (!m.projection.same(projection)) return false;
		if (!m.pixel.isEqual(pixel)) return false;
		return true;
	}

}
