package com.torvibex.orbitx.uif.sliceview;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.ViewClip;
import com.torvibex.orbit.core.render.ViewClipBox;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.cursor.CalculatorPlane3D;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunction;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Creating slices of 3D views: a slice is a thin box seen along its depth by a slice viewer in
 * parallel projection, placed from points picked in another view. The slice modes are 11
 * (horizontal, 1 point), 12 (vertical through 2 points), 13 (plane through 3 points), 14 (across
 * the view direction, 1 point), 15 (across the line of the first 2 points, through the third)
 * and 16 (horizontal at the height of 3 points). The utilities also clip the parent views by
 * height and between the sides of a box.
 */
public final class SliceViewUtils {

	/** Viewer property telling whether measurements are shown in the viewer. */
	private static final String PROPERTY_SHOW_MEASUREMENTS = "ShowMeasurements";
	/** Distance of the slice camera before the slice, in meters. */
	private static final double CAMERA_DISTANCE = 10.0;
	/** Pixel size of a slice viewer that has none yet, in meters. */
	private static final double DEFAULT_PIXEL_SIZE = 0.01;
	/** The thinnest clip, in meters. */
	private static final double MINIMUM_SIZE = 0.01;

	private SliceViewUtils() {
	}

	/** A slice: where it is and the direction it is seen in. */
	private static final class Slice {
		private final OPoint3D anchor;
		private final OPoint3D direction;

		private Slice(OPoint3D anchor, OPoint3D direction) {
			this.anchor = anchor;
			this.direction = direction.normalize();
		}
	}

	// ***************************************************************************
	// Functions

	/** Activate the pan functions of the 3D, GL and 2D views of a desktop. */
	public static void activatePanFunctions(UIFDesktop desktop) {
		activatePanFunction(desktop.getViewerComponent3D());
		activatePanFunction(desktop.getViewerComponentGL());
		ViewportFunctionManager manager = desktop.getViewportFunctionManager2D();
		if (manager == null) return;
		ViewportFunction pan = manager.findFunction(com.torvibex.orbitx.uif.viewport.standard.PanFunction.class);
		if (pan != null) manager.setActiveFunction(pan);
	}

	private static void activatePanFunction(ViewerComponent component) {
		if (component == null) return;
		ViewportFunctionManager manager = component.getMapViewer().getViewFunctionManager();
		ViewportFunction pan = (manager == null) ? null : manager.findFunction(PanFunction3D.class);
		if (pan != null) manager.setActiveFunction(pan);
	}

	/** Start picking the points of a slice of a mode with a function of a viewer. */
	public static void setCreateSliceFunction(int mode, PlacePointFunction3D function, MapViewer viewer) {
		function.clearPoints();
		function.setMode(PlacePointFunction3D.MODE_MULTIPLE);
		function.setDrawPoints(true);
		function.setDrawMoveLines(getPointCount(mode) > 1);
		ViewportFunctionManager manager = viewer.getViewFunctionManager();
		if (manager != null) manager.setActiveFunction(function);
		Message.print("SliceViewUtils", "Pick " + getPointCount(mode) + " point(s) for slice mode " + mode + " in viewer '" + viewer.getName() + "'");
	}

	/** Start picking the points of a slice of a mode with a function of the 2D map. */
	public static void setCreateSliceFunctionMap2D(int mode, PlacePointFunction function, ArrayList<CRSCoordinate> coordinates) {
		coordinates.clear();
		function.clearPoints();
		function.start();
	}

	/** Determine whether enough points are picked for a slice of a mode. */
	public static boolean canCreateSliceView(int mode, PlacePointFunction3D function) {
		return function.getPointCount() >= getPointCount(mode);
	}

	/** Return the number of points a slice of a mode needs. */
	private static int getPointCount(int mode) {
		switch (mode) {
			case 12:
				return 2;
			case 13:
			case 15:
			case 16:
				return 3;
			default:
				return 1;
		}
	}

	// ***************************************************************************
	// Placing slices

	/**
	 * Place a slice from the points picked with a function in a viewer, once there are enough.
	 * @return The anchor of the slice, or null while more points are needed
	 */
	public static OPoint3D pointPlaced(int mode, PlacePointFunction3D function, MapViewer originViewer, MapViewer sliceViewer) {
		if (!canCreateSliceView(mode, function)) return null;
		OPoint3D[] points = function.getPointList().toArray(new OPoint3D[0]);
		Slice slice = computeSlice(mode, points, originViewer.getDisplayViewProjection());
		function.clearPoints();
		if (slice == null) return null;
		String crs = originViewer.getViewCRS();
		Slice placed = toCRS(slice, crs, (sliceViewer.getViewCRS() != null) ? sliceViewer.getViewCRS() : crs);
		showSlice(sliceViewer, (sliceViewer.getViewCRS() != null) ? sliceViewer.getViewCRS() : crs, placed, originViewer.getViewPan(), 0.0);
		return placed.anchor;
	}

	/**
	 * Place a slice from the points picked on the 2D map (at a ground height), once there are enough.
	 * @return The anchor of the slice, or null while more points are needed
	 */
	public static OPoint3D pointPlacedOnMap2D(int mode, PlacePointFunction function, ArrayList<CRSCoordinate> coordinates,
			I_ViewportComponent viewport, double terrainZ, Viewer sliceViewer) {
		if (coordinates.size() < getPointCount(mode)) return null;
		String crs = (sliceViewer.getViewCRS() != null) ? sliceViewer.getViewCRS() : viewport.getViewDefinition().getCRS();
		OPoint3D[] points = new OPoint3D[coordinates.size()];
		for (int i = 0; i < points.length; i++) {
			OPoint3D p = OPoint3D.fromCoordinate(coordinates.get(i).transformTo(crs).getCoordinate(), true);
			p.setZ(terrainZ);
			points[i] = p;
		}
		Slice slice = computeSlice(mode, points, null);
		if (slice == null) return null;
		showSlice(sliceViewer, crs, slice, sliceViewer.getViewPan(), 0.0);
		return slice.anchor;
	}

	/**
	 * Place a slice from points given directly.
	 * @param placementMode 0 to keep the pixel size of the viewer, another value to fit the points in the view
	 * @param ucs The name of the coordinate system of the points, or null to use the CRS
	 * @param crs The CRS of the points
	 * @param points The points
	 * @param viewer The slice viewer
	 * @param sliceOption The slice mode
	 * @param sliceThickness The thickness of the slice, in centimeters
	 * @return The coordinate system name and the anchor of the slice (null when the points do not define a slice)
	 */
	public static Pair<String, OPoint3D> pointPlacedDirect(int placementMode, String ucs, String crs, OPoint3D[] points, MapViewer viewer,
			int sliceOption, int sliceThickness) {
		String system = (ucs != null) ? ucs : crs;
		if ((points == null) || (points.length < getPointCount(sliceOption))) return new Pair<String, OPoint3D>(system, null);
		Slice slice = computeSlice(sliceOption, points, viewer.getDisplayViewProjection());
		if (slice == null) return new Pair<String, OPoint3D>(system, null);
		double pixelSize = 0.0;
		if (placementMode != 0) {
			double extent = 0.0;
			for (OPoint3D p : points) extent = Math.max(extent, p.getDistance(slice.anchor));
			int width = (viewer.getViewComponent() == null) ? 1 : Math.max(1, viewer.getViewComponent().getComponent().getWidth());
			pixelSize = Math.max(DEFAULT_PIXEL_SIZE, 2.2 * extent / width);
		}
		showSlice(viewer, crs, slice, viewer.getViewPan(), pixelSize);
		SpatialBox box = createSliceBox(viewer, slice.anchor, slice.direction, sliceThickness);
		setViewClipBox(viewer, box);
		setViewCursor(viewer, box);
		return new Pair<String, OPoint3D>(system, slice.anchor);
	}

	/**
	 * Place a vertical slice through two points, the segment filling the width of the view.
	 * @param widthFactor The width of the view in lengths of the segment
	 * @return The anchor of the slice
	 */
	public static OPoint3D createVerticalSlice2Clicks(Viewer parentViewer, Viewer sliceViewer, String crs, int width, int height,
			OPoint3D point0, OPoint3D point1, double widthFactor) {
		Slice slice = computeSlice(12, new OPoint3D[] {point0, point1}, parentViewer.getDisplayViewProjection());
		if (slice == null) return null;
		double pixelSize = Math.max(DEFAULT_PIXEL_SIZE / 10.0, point0.getDistance2D(point1) * widthFactor / Math.max(1, width));
		showSlice(sliceViewer, crs, slice, parentViewer.getViewPan(), pixelSize);
		return slice.anchor;
	}

	/**
	 * Compute a slice of a mode from points.
	 * @param projection The projection of the view the points were picked in, or null
	 * @return The slice, or null when the points define none
	 */
	private static Slice computeSlice(int mode, OPoint3D[] p, ViewProjection projection) {
		OPoint3D viewDirection = (projection != null) ? projection.getViewDirection() : new OPoint3D(0, 0, -1, false);
		OPoint3D down = new OPoint3D(0, 0, -1, false);
		switch (mode) {
			case 11:
				return new Slice(p[0], down);
			case 12: {
				OPoint3D d = p[1].subtract(p[0]);
				if (Math.hypot(d.getX(), d.getY()) == 0.0) return null;
				OPoint3D direction = facing(new OPoint3D(d.getY(), -d.getX(), 0, false), viewDirection);
				return new Slice(OPoint3D.getAverage2(p[0], p[1]), direction);
			}
			case 13: {
				OPoint3D normal = p[1].subtract(p[0]).crossProduct(p[2].subtract(p[0]));
				if (normal.getLength() == 0.0) return null;
				return new Slice(OPoint3D.getArrayAverage(new OPoint3D[] {p[0], p[1], p[2]}), facing(normal, viewDirection));
			}
			case 14:
				return new Slice(p[0], viewDirection);
			case 15: {
				OPoint3D d = p[1].subtract(p[0]);
				if (d.getLength() == 0.0) return null;
				return new Slice(p[2], d);
			}
			case 16: {
				OPoint3D center = OPoint3D.getArrayAverage(new OPoint3D[] {p[0], p[1], p[2]});
				return new Slice(center, down);
			}
			default:
				Message.printWarning("SliceViewUtils", "Unknown slice mode " + mode);
				return null;
		}
	}

	/** Return a direction turned to look the same way as a view direction. */
	private static OPoint3D facing(OPoint3D direction, OPoint3D viewDirection) {
		return (direction.dotProduct(viewDirection) < 0.0) ? direction.scale(-1.0) : direction;
	}

	/** Return a slice moved into another CRS. */
	private static Slice toCRS(Slice slice, String sourceCRS, String targetCRS) {
		if ((sourceCRS == null) || (targetCRS == null) || sourceCRS.equals(targetCRS)) return slice;
		OPoint3D anchor = CRSTransform.transformPoint(slice.anchor, sourceCRS, targetCRS);
		OPoint3D ahead = CRSTransform.transformPoint(slice.anchor.add(slice.direction), sourceCRS, targetCRS);
		return new Slice(anchor, ahead.subtract(anchor));
	}

	/**
	 * Show a slice in a slice viewer: parallel projection, looking along the slice direction.
	 * @param pan The pan of slices seen from straight above or below
	 * @param pixelSize The pixel size, or 0 to keep the one of the viewer
	 */
	private static void showSlice(MapViewer sliceViewer, String crs, Slice slice, double pan, double pixelSize) {
		sliceViewer.setParallelProjection();
		OPoint3D camera = slice.anchor.addScaled(slice.direction, -CAMERA_DISTANCE);
		double horizontal = Math.hypot(slice.direction.getX(), slice.direction.getY());
		double viewPan = (horizontal < 1e-9) ? pan : ViewProjection.getPanAngle(slice.direction);
		double tilt = ViewProjection.getTiltAngle(slice.direction);
		double size = pixelSize;
		if (size <= 0.0) size = (sliceViewer.getViewRasterPixelSize() > 0.0) ? sliceViewer.getViewRasterPixelSize() : DEFAULT_PIXEL_SIZE;
		sliceViewer.setViewPositionAndAngles(crs, camera, viewPan, tilt, 0.0, size, sliceViewer.getViewComponent() != null);
	}

	// ***************************************************************************
	// Slice boxes

	/**
	 * Create the box of a slice seen by a viewer: centered on the anchor, as deep as the
	 * thickness along the view direction, endless across it.
	 * @param direction The slice direction, or null for the view direction of the viewer
	 * @param thickness The thickness, in centimeters
	 */
	public static SpatialBox createSliceBox(MapViewer viewer, OPoint3D anchor, OPoint3D direction, int thickness) {
		ViewProjection projection = viewer.getDisplayViewProjection();
		if (projection == null) projection = viewer.getRenderViewProjection(1, 1);
		return createSliceBoxAt(projection, anchor, direction, thickness / 100.0);
	}

	/**
	 * Create the box of a slice seen with a projection.
	 * @param direction The slice direction, or null for the view direction of the projection
	 * @param thickness The thickness, in meters
	 */
	public static SpatialBox createSliceBoxAt(ViewProjection projection, OPoint3D anchor, OPoint3D direction, double thickness) {
		OPoint3D z = ((direction != null) ? direction : projection.getViewDirection()).normalize();
		OPoint3D up = projection.getUpVector();
		OPoint3D x = up.crossProduct(z);
		// Looking straight along the up vector, any axis across the view will do.
		if (x.getLength() < 1e-9) x = OPoint3D.UNIT_X.crossProduct(z);
		if (x.getLength() < 1e-9) x = OPoint3D.UNIT_Y.crossProduct(z);
		x = x.normalize();
		OPoint3D y = z.crossProduct(x).normalize();
		SpatialBox box = new SpatialBox(projection.getCRS(), anchor, 1.0, 1.0, Math.max(MINIMUM_SIZE, thickness) / 2.0);
		box.setDirections(x, y, z);
		box.setSizeXInfinite(true);
		box.setSizeYInfinite(true);
		return box;
	}

	/** Clip a viewer to a box: what is inside is shown, what is outside hidden. */
	public static void setViewClipBox(MapViewer viewer, SpatialBox box) {
		viewer.setViewClip(ViewClipBox.createViewClipBox(box, ViewClip.SHOW_VISIBLE, ViewClip.SHOW_HIDDEN));
	}

	/** Keep the 3D cursor of a viewer on the middle plane of a box. */
	public static void setViewCursor(MapViewer viewer, SpatialBox box) {
		viewer.getViewCursor().setPositionCalculator(new CalculatorPlane3D(OPlane3D.create(box.getOrigin(), box.getDirectionZ())));
	}

	// ***************************************************************************
	// Clipping the parent views by height

	/** Determine whether a slice of a mode is seen from the side, so that its parent can be clipped by height. */
	public static boolean canClipByHeight(int mode) {
		return (mode == 12) || (mode == 14) || (mode == 15);
	}

	/** Determine whether a slice seen in a direction is seen from the side (less than 30 degrees from level). */
	public static boolean canClipByHeightWithDirection(OPoint3D direction) {
		if ((direction == null) || (direction.getLength() == 0.0)) return false;
		return Math.abs(direction.getZ()) <= 0.5 * direction.getLength();
	}

	/**
	 * Clip a parent viewer between the heights of two points picked in a slice viewer.
	 * @return The top height of the clip
	 */
	public static double doClipParent(MapViewer parentViewer, MapViewer sliceViewer, OPoint3D point0, OPoint3D point1) {
		String crs = parentViewer.getViewCRS();
		OPoint3D p0 = point0, p1 = point1;
		if ((sliceViewer.getViewCRS() != null) && (crs != null) && !crs.equals(sliceViewer.getViewCRS())) {
			p0 = CRSTransform.transformPoint(point0, sliceViewer.getViewCRS(), crs);
			p1 = CRSTransform.transformPoint(point1, sliceViewer.getViewCRS(), crs);
		}
		double bottom = Math.min(p0.getZ(), p1.getZ()), top = Math.max(p0.getZ(), p1.getZ());
		OPoint3D center = new OPoint3D(0.5 * (p0.getX() + p1.getX()), 0.5 * (p0.getY() + p1.getY()), 0.5 * (bottom + top), false);
		SpatialBox box = new SpatialBox(crs, center, 1.0, 1.0, Math.max(MINIMUM_SIZE, top - bottom) / 2.0);
		box.setSizeXInfinite(true);
		box.setSizeYInfinite(true);
		setViewClipBox(parentViewer, box);
		if (parentViewer.getViewComponent() != null) parentViewer.getViewComponent().render(true);
		Message.print("SliceViewUtils", "Clipped viewer '" + parentViewer.getName() + "' between heights " + bottom + " and " + top);
		return top;
	}

	/** Move the clip box of a parent viewer up (or down, for a negative step) by a height. */
	public static void doClipParentWithZStep(MapViewer parentViewer, MapViewer sliceViewer, SpatialBox box, double step) {
		SpatialBox moved = box.copy();
		moved.setOrigin(box.getOrigin().move(0.0, 0.0, step));
		setViewClipBox(parentViewer, moved);
		if (parentViewer.getViewComponent() != null) parentViewer.getViewComponent().render(true);
	}

	/** Remove the clip of a viewer. */
	public static void clearClipParent(MapViewer viewer) {
		viewer.setViewClip(null);
		if (viewer.getViewComponent() != null) viewer.getViewComponent().render(true);
	}

	// ***************************************************************************
	// Measurements

	/** Determine whether measurements are shown in a viewer (they are unless switched off). */
	public static boolean getShowMeasurements(MapViewer viewer) {
		Object value = viewer.getProperty(PROPERTY_SHOW_MEASUREMENTS);
		return !(value instanceof Boolean) || ((Boolean) value).booleanValue();
	}

	/** Set whether measurements are shown in a viewer. */
	public static void setShowMeasurements(MapViewer viewer, boolean show) {
		viewer.setProperty(PROPERTY_SHOW_MEASUREMENTS, Boolean.valueOf(show));
		if (viewer.getViewComponent() != null) viewer.getViewComponent().render(false);
	}
}
