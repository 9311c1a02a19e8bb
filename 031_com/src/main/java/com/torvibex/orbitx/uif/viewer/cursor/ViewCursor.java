package com.torvibex.orbitx.uif.viewer.cursor;

import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.DepthBuffer;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.core.render.buffer.ViewSurface;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.display.DisplayBufferStereo;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.display.BasicViewComponent;
import com.torvibex.orbitx.uif.viewer.functions.HideViewCursorGesture;
import com.torvibex.tool.mouse.MouseController;
import com.torvibex.tool.mouse.MouseGesture;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * The 3D cursor of a {@link MapViewer}: it finds the 3D position under a pixel from the depths
 * of the rendered view (or with a position calculator), follows the mouse over the view and draws
 * itself as an overlay.
 * <br>Positions are found from the rendered points around the pixel, searched in a window that
 * grows from the minimum to the maximum cursor size until enough points are found; the points
 * nearest to the viewer (one cluster) are then used with the technique of the properties: the
 * closest point, a plane fitted through them (flat surface), or the ridge between two planes.
 */
public final class ViewCursor implements I_ViewportOverlay, MouseListener, MouseMotionListener {

	/** Diameter of the cursor symbol on screen, in inches. */
	private static final double SYMBOL_SIZE_INCH = 0.25;
	/** Number of points of the cursor symbol outline. */
	private static final int SYMBOL_POINT_COUNT = 24;

	private final MapViewer viewer;
	private final ViewCursorProperties properties;
	private CursorPositionCalculator positionCalculator;
	private ViewCursorPosition currentPosition;
	private OPoint3D lastPositionPoint;
	private OPoint3D centerPositionPoint;

	/** Create the cursor of a viewer. */
	public ViewCursor(MapViewer viewer) {
		this.viewer = viewer;
		this.properties = new ViewCursorProperties();
		this.positionCalculator = null;
	}

	/** Return the properties of the cursor. */
	public ViewCursorProperties getProperties() {
		return properties;
	}

	/** Return the position calculator used instead of the rendered surface, or null. */
	public CursorPositionCalculator getPositionCalculator() {
		return positionCalculator;
	}

	/** Set the position calculator used instead of the rendered surface, or null for none. */
	public void setPositionCalculator(CursorPositionCalculator positionCalculator) {
		this.positionCalculator = positionCalculator;
		moveToCurrentPosition();
	}

	/** Forget the current, last and center positions. */
	public void clear() {
		currentPosition = null;
		lastPositionPoint = null;
		centerPositionPoint = null;
	}

	/** Return the position under the mouse, or null when there is none or the mouse is outside. */
	public ViewCursorPosition getCurrentPosition() {
		return currentPosition;
	}

	/** Return the last position found under the mouse by {@link #refresh()}, or null. */
	public OPoint3D getLastPositionPoint() {
		return lastPositionPoint;
	}

	/** Return the position found at the view center by {@link #refresh()}, or null. */
	public OPoint3D getCenterPositionPoint() {
		return centerPositionPoint;
	}

	/** Return the mouse position over the view, or null when the mouse is outside. */
	public Point getMousePosition() {
		ViewerComponent component = viewer.getViewComponent();
		if (component == null) return null;
		MouseController controller = component.getMouseController();
		return (controller == null) ? null : controller.getLastKnownPosition();
	}

	/** Compute the position under the mouse again, for example after the properties changed. */
	public void moveToCurrentPosition() {
		Point mouse = getMousePosition();
		currentPosition = (mouse == null) ? null : calculatePosition(mouse.x, mouse.y);
	}

	/** Compute the last position (under the mouse) and the center position of the view again. */
	public void refresh() {
		Point mouse = getMousePosition();
		if (mouse != null) {
			OPoint3D point = calculateAPosition(mouse.x, mouse.y);
			// The last position is kept when nothing is found under the mouse now.
			if (point != null) lastPositionPoint = point;
		}
		ViewProjection projection = getProjection();
		centerPositionPoint = (projection == null) ? null
			: calculateAPosition(projection.getWidth() / 2, projection.getHeight() / 2);
	}

	/**
	 * Compute the cursor position at a pixel, with the position calculator when one is set,
	 * otherwise from the rendered view with the technique of the properties.
	 */
	public ViewCursorPosition calculatePosition(int x, int y) {
		return calculatePosition2(x, y, false);
	}

	/**
	 * Compute the cursor position at a pixel.
	 * @param depthOnly True to use the rendered view only, even when a position calculator is set
	 */
	public ViewCursorPosition calculatePosition2(int x, int y, boolean depthOnly) {
		if (!depthOnly && (positionCalculator != null)) {
			ViewerComponent component = viewer.getViewComponent();
			if (component == null) return null;
			return positionCalculator.calculatePosition(component.getViewSurface(), x, y, properties.getSnap(), viewer.getScreenDPI());
		}
		return calculateCursorPosition(getProjection(), getDepthBuffer(), x, y, properties, false, viewer.getScreenDPI());
	}

	/**
	 * Compute a 3D point at a pixel: the cursor position, or else the point on the ground height
	 * plane of the viewer.
	 * @return The point, or null if none is found
	 */
	public OPoint3D calculateAPosition(int x, int y) {
		ViewCursorPosition position = calculatePosition(x, y);
		if (position != null) return position.getPosition();
		Double groundHeight = viewer.getGroundHeight();
		ViewProjection projection = getProjection();
		if ((groundHeight == null) || (projection == null)) return null;
		return intersectHorizontalPlane(projection, x, y, groundHeight.doubleValue());
	}

	/**
	 * Compute the closest rendered point to a pixel.
	 * @param is3DMeasurement True when other techniques follow if this one fails: only the
	 * points within the minimum cursor size are then searched
	 */
	public ViewCursorPosition calculateClosestPoint(int x, int y, boolean is3DMeasurement) {
		ViewProjection projection = getProjection();
		DepthBuffer depth = getDepthBuffer();
		if ((projection == null) || (depth == null)) return null;
		int maximumSize = is3DMeasurement ? properties.getMinimumSize() : properties.getMaximumSize();
		ArrayList<OPoint3D> points = collectClosestPoints(projection, depth, x, y, properties, maximumSize);
		if (points.isEmpty()) return null;
		return createClosestPoint(projection, createRay(projection, x, y), points, viewer.getScreenDPI(), properties);
	}

	/** Compute the point where the pixel ray meets the plane fitted through the rendered points. */
	public ViewCursorPosition calculateFlatSurfaceIntersection(int x, int y) {
		ViewProjection projection = getProjection();
		DepthBuffer depth = getDepthBuffer();
		if ((projection == null) || (depth == null)) return null;
		ArrayList<OPoint3D> points = collectClusterPoints(projection, depth, x, y, properties);
		if (points == null) return null;
		return createFlatSurfaceIntersection(projection, createRay(projection, x, y), points, viewer.getScreenDPI(), properties);
	}

	/** Compute the point of the ridge (or corner) between two planes near the pixel. */
	public ViewCursorPosition calculateRidgesCornersIntersection(int x, int y) {
		ViewProjection projection = getProjection();
		DepthBuffer depth = getDepthBuffer();
		if ((projection == null) || (depth == null)) return null;
		ArrayList<OPoint3D> points = collectClusterPoints(projection, depth, x, y, properties);
		if (points == null) return null;
		return createRidgeIntersection(projection, createRay(projection, x, y), points, viewer.getScreenDPI(), properties);
	}

	/**
	 * Compute the point of the rendered surface (such as a mesh) exactly under the pixel, or at
	 * the nearest rendered pixel within the minimum cursor size.
	 */
	public ViewCursorPosition calculateMeshPosition(int x, int y) {
		ViewProjection projection = getProjection();
		DepthBuffer depth = getDepthBuffer();
		if ((projection == null) || (depth == null)) return null;
		int size = properties.getMinimumSize();
		int bestX = -1, bestY = -1;
		double bestDistance = Double.MAX_VALUE;
		for (int j = y - size; j <= y + size; j++) {
			for (int i = x - size; i <= x + size; i++) {
				if (depth.getDepth(i, j) <= 0.0) continue;
				double d = (i - x) * (i - x) + (j - y) * (j - y);
				if (d < bestDistance) {
					bestDistance = d;
					bestX = i;
					bestY = j;
				}
			}
		}
		if (bestX < 0) return null;
		OPoint3D point = pixelToPoint(projection, bestX, bestY, depth.getDepth(bestX, bestY));
		if (point == null) return null;
		// The surface plane comes from the pixels around the hit.
		ArrayList<OPoint3D> around = collectPoints(projection, depth, bestX, bestY, 1, 1, 3);
		OPlane3D plane = fitPlane(around);
		if (plane == null) plane = OPlane3D.create(point, OPoint3D.UNIT_Z);
		return createCursorPosition(projection, point, plane, getSymbolSize(projection, point, viewer.getScreenDPI()),
			0.0, around.toArray(new OPoint3D[0]));
	}

	// ***************************************************************************
	// Mouse following

	@Override
	public void mouseMoved(MouseEvent event) {
		currentPosition = calculatePosition(event.getX(), event.getY());
		repaintView();
	}

	@Override
	public void mouseDragged(MouseEvent event) {
		// The view moves while dragging; the cursor is found again at the next move.
		currentPosition = null;
	}

	@Override
	public void mouseExited(MouseEvent event) {
		currentPosition = null;
		repaintView();
	}

	@Override
	public void mouseEntered(MouseEvent event) {
	}

	@Override
	public void mouseClicked(MouseEvent event) {
	}

	@Override
	public void mousePressed(MouseEvent event) {
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		currentPosition = calculatePosition(event.getX(), event.getY());
	}

	private void repaintView() {
		ViewerComponent component = viewer.getViewComponent();
		if (component != null) component.getComponent().repaint();
	}

	// ***************************************************************************
	// Drawing

	/**
	 * Draw the cursor symbol at the current position, unless the cursor is hidden or an active
	 * gesture hides it.
	 */
	@Override
	public void renderViewportOverlay(Graphics2D graphics, ViewDefinition view, TreeMap<String, Object> providers) {
		ViewCursorPosition position = currentPosition;
		if ((position == null) || !properties.isVisible() || isHiddenByGesture()) return;
		ViewProjection projection = view.getProjection();
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			Color color = properties.getColor();
			Polygon polygon = new Polygon();
			OPoint3D pixel = OPoint3D.create();
			for (OPoint3D point : position.getSymbolPoints()) {
				if (!projection.worldToPixel(point, pixel)) return;
				polygon.addPoint((int) Math.round(pixel.getX()), (int) Math.round(pixel.getY()));
			}
			// The transparency is the part of the background seen through the symbol.
			float alpha = (float) Math.max(0.0, Math.min(1.0, 1.0 - properties.getTransparency()));
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			g.setColor(color);
			g.fillPolygon(polygon);
			g.setComposite(AlphaComposite.SrcOver);
			g.setStroke(new BasicStroke(1.0f));
			g.drawPolygon(polygon);
			if (properties.getShowPoints()) {
				for (OPoint3D point : position.getUsedPoints()) {
					if (projection.worldToPixel(point, pixel)) g.fillRect((int) pixel.getX() - 1, (int) pixel.getY() - 1, 3, 3);
				}
			}
			Point mouse = getMousePosition();
			if (properties.getShowSearchArea() && (mouse != null)) {
				int size = properties.getMaximumSize();
				g.drawRect(mouse.x - size, mouse.y - size, 2 * size, 2 * size);
			}
			if (!projection.worldToPixel(position.getPosition(), pixel)) return;
			int textX = (int) pixel.getX() + polygon.getBounds().width / 2 + 4, textY = (int) pixel.getY();
			if (properties.getShowPlaneInclination() && (position.getObjectPlane() != null)) {
				g.drawString(String.format("%.1f\u00b0", getInclination(position.getObjectPlane())), textX, textY);
				textY += g.getFontMetrics().getHeight();
			}
			if (properties.getShowPointDeviation()) {
				g.drawString(String.format("\u00b1%.3f m", position.getErrorDistance()), textX, textY);
			}
		}
		finally {
			g.dispose();
		}
	}

	/** Check whether an active gesture of the view hides the cursor. */
	private boolean isHiddenByGesture() {
		ViewerComponent component = viewer.getViewComponent();
		if ((component == null) || (component.getMouseController() == null)) return false;
		for (MouseGesture gesture : component.getMouseController().getGestures()) {
			if ((gesture instanceof HideViewCursorGesture) && gesture.isActive()
					&& !((HideViewCursorGesture) gesture).isViewCursorVisible()) return true;
		}
		return false;
	}

	/** Return the inclination of a plane from the horizontal, in degrees. */
	private static double getInclination(OPlane3D plane) {
		OPoint3D normal = plane.getNormal();
		double length = normal.getLength();
		if (length == 0.0) return 0.0;
		return Math.toDegrees(Math.acos(Math.min(1.0, Math.abs(normal.getZ()) / length)));
	}

	// ***************************************************************************
	// View access

	/** Return the projection of the view on screen (the left eye in stereo), or null. */
	private ViewProjection getProjection() {
		ViewBuffer buffer = getViewBuffer(viewer);
		if (buffer != null) return buffer.getProjection();
		ViewerComponent component = viewer.getViewComponent();
		return (component == null) ? null : component.getDisplayViewProjection();
	}

	/** Return the depths of the view on screen, or null. */
	private DepthBuffer getDepthBuffer() {
		ViewBuffer buffer = getViewBuffer(viewer);
		return (buffer == null) ? null : buffer.getDepthBuffer();
	}

	/** Return the view buffer on screen (the left eye in stereo), or null. */
	private static ViewBuffer getViewBuffer(MapViewer viewer) {
		ViewerComponent component = viewer.getViewComponent();
		if (component == null) return null;
		DisplayBuffer buffer = component.getDisplayBuffer();
		if (buffer instanceof DisplayBufferMono) return ((DisplayBufferMono) buffer).getViewBuffer();
		if (buffer instanceof DisplayBufferStereo) return ((DisplayBufferStereo) buffer).getLeftViewBuffer();
		return null;
	}

	/** Return the projection a view surface was rendered with, or null when unknown. */
	static ViewProjection findProjection(ViewSurface viewSurface) {
		if (viewSurface == null) return null;
		ViewBuffer buffer = BasicViewComponent.findViewBuffer(viewSurface);
		return (buffer == null) ? null : buffer.getProjection();
	}

	// ***************************************************************************
	// Geometry

	/**
	 * Compute the cursor position at a pixel from the depths of a view.
	 * @param projection The projection of the view
	 * @param depthBuffer The depths of the view (squared distances to the viewer)
	 * @param x The pixel column
	 * @param y The pixel row
	 * @param properties The cursor properties (sizes, cluster gap, technique)
	 * @param snap True to take the closest point whatever the technique of the properties
	 * @param screenDPI The screen resolution, to size the cursor symbol
	 * @return The position, or null if there are not enough rendered points around the pixel
	 */
	public static ViewCursorPosition calculateCursorPosition(ViewProjection projection, DepthBuffer depthBuffer, int x, int y,
			ViewCursorProperties properties, boolean snap, double screenDPI) {
		if ((projection == null) || (depthBuffer == null)) return null;
		OLine3D ray = createRay(projection, x, y);
		if (snap || properties.getSnap()) {
			ArrayList<OPoint3D> points = collectClosestPoints(projection, depthBuffer, x, y, properties, properties.getMaximumSize());
			if (points.isEmpty()) return null;
			return createClosestPoint(projection, ray, points, screenDPI, properties);
		}
		ArrayList<OPoint3D> points = collectClusterPoints(projection, depthBuffer, x, y, properties);
		if (points == null) return null;
		if (properties.getSnapToRidgeOrCorner() || properties.getCursorGeometry()) {
			return createRidgeIntersection(projection, ray, points, screenDPI, properties);
		}
		return createFlatSurfaceIntersection(projection, ray, points, screenDPI, properties);
	}

	/**
	 * Create a cursor position at a point, with a round symbol of a size lying in a plane.
	 * @param projection The projection of the view
	 * @param point The point, in the view CRS
	 * @param plane The plane of the symbol (null for horizontal)
	 * @param symbolSize The diameter of the symbol, in view units
	 */
	public static ViewCursorPosition createCursorPosition(ViewProjection projection, OPoint3D point, OPlane3D plane, double symbolSize) {
		return createCursorPosition(projection, point, plane, symbolSize, 0.0, new OPoint3D[0]);
	}

	private static ViewCursorPosition createCursorPosition(ViewProjection projection, OPoint3D point, OPlane3D plane, double symbolSize,
			double errorDistance, OPoint3D[] usedPoints) {
		OPlane3D symbolPlane = (plane != null) ? plane : OPlane3D.create(point, OPoint3D.UNIT_Z);
		// Two unit axes in the plane span the circle of the symbol.
		OPoint3D normal = symbolPlane.getNormal().normalize();
		OPoint3D helper = (Math.abs(normal.getZ()) < 0.9) ? OPoint3D.UNIT_Z : OPoint3D.UNIT_X;
		OPoint3D u = normal.crossProduct(helper).normalize();
		OPoint3D v = normal.crossProduct(u).normalize();
		double radius = 0.5 * symbolSize;
		OPoint3D[] symbolPoints = new OPoint3D[SYMBOL_POINT_COUNT];
		for (int i = 0; i < SYMBOL_POINT_COUNT; i++) {
			double angle = 2.0 * Math.PI * i / SYMBOL_POINT_COUNT;
			symbolPoints[i] = point.addScaled(u, radius * Math.cos(angle)).addScaled(v, radius * Math.sin(angle));
		}
		return new ViewCursorPosition((projection == null) ? null : projection.getCRS(), point, plane, symbolPoints, errorDistance, usedPoints);
	}

	/** Return the world size of the cursor symbol at a point: a fixed size on screen. */
	static double getSymbolSize(ViewProjection projection, OPoint3D point, double screenDPI) {
		double distance = projection.getOrigin().getDistance(point);
		double pixels = SYMBOL_SIZE_INCH * ((screenDPI > 0.0) ? screenDPI : 72.0);
		return pixels * projection.getRaster().getPixelSizeAtDistance(distance);
	}

	/** Return the world ray through the center of a pixel. */
	static OLine3D createRay(ViewProjection projection, int x, int y) {
		OLine3D ray = OLine3D.create();
		projection.pixelToWorld(x + 0.5, y + 0.5, ray);
		return ray;
	}

	/** Return the point where the ray of a pixel meets a horizontal plane in front of the viewer, or null. */
	static OPoint3D intersectHorizontalPlane(ViewProjection projection, int x, int y, double z) {
		OLine3D ray = createRay(projection, x, y);
		double dz = ray.getPoint1().getZ() - ray.getPoint0().getZ();
		if (OLine3D.isNearZero(dz)) return null;
		double t = (z - ray.getPoint0().getZ()) / dz;
		if (t <= 0.0) return null;
		return ray.getPoint(t);
	}

	/**
	 * Return the world point of a pixel at a depth (squared distance to the viewer), or null: the
	 * point of the pixel ray at that distance from the projection origin.
	 */
	private static OPoint3D pixelToPoint(ViewProjection projection, int x, int y, double depth) {
		OLine3D ray = createRay(projection, x, y);
		OPoint3D start = ray.getPoint0();
		OPoint3D direction = ray.getPoint1().subtract(start);
		OPoint3D offset = start.subtract(projection.getOrigin());
		// Solve |offset + t * direction|^2 = depth for the unit direction.
		double b = offset.dotProduct(direction);
		double c = offset.getSquaredLength() - depth;
		double discriminant = b * b - c;
		if (discriminant < 0.0) return null;
		double t = -b + Math.sqrt(discriminant);
		if (t < 0.0) return null;
		return start.addScaled(direction, t);
	}

	/**
	 * Collect the rendered points around a pixel, in a window growing from a minimum to a
	 * maximum half size until a number of points is found.
	 */
	private static ArrayList<OPoint3D> collectPoints(ViewProjection projection, DepthBuffer depth, int x, int y,
			int minimumSize, int maximumSize, int minimumPointCount) {
		ArrayList<OPoint3D> points = new ArrayList<OPoint3D>();
		int size = Math.max(1, minimumSize);
		int last = Math.max(size, maximumSize);
		while (true) {
			points.clear();
			for (int j = y - size; j <= y + size; j++) {
				for (int i = x - size; i <= x + size; i++) {
					double d = depth.getDepth(i, j);
					if (d <= 0.0) continue;
					OPoint3D point = pixelToPoint(projection, i, j, d);
					if (point != null) points.add(point);
				}
			}
			if ((points.size() >= minimumPointCount) || (size >= last)) return points;
			size = Math.min(last, size * 2);
		}
	}

	/**
	 * Collect the points of the closest point technique: a pixel with a drawn point gives it with
	 * the points next to it; otherwise the nearest cluster around the pixel.
	 */
	private static ArrayList<OPoint3D> collectClosestPoints(ViewProjection projection, DepthBuffer depth, int x, int y,
			ViewCursorProperties properties, int maximumSize) {
		if (depth.getDepth(x, y) > 0.0) {
			ArrayList<OPoint3D> around = collectPoints(projection, depth, x, y, 1, 1, 1);
			if (!around.isEmpty()) return around;
		}
		ArrayList<OPoint3D> points = collectPoints(projection, depth, x, y, properties.getMinimumSize(), maximumSize, 1);
		return points.isEmpty() ? points : selectNearestCluster(projection, points, properties.getClusterGapSize());
	}

	/**
	 * Collect the points of the nearest cluster around a pixel, or null if there are fewer than
	 * the minimum point count of the properties.
	 */
	private static ArrayList<OPoint3D> collectClusterPoints(ViewProjection projection, DepthBuffer depth, int x, int y,
			ViewCursorProperties properties) {
		int minimumPointCount = Math.max(3, properties.getMinimumPointCount());
		ArrayList<OPoint3D> points = collectPoints(projection, depth, x, y, properties.getMinimumSize(), properties.getMaximumSize(),
			minimumPointCount);
		if (points.size() < minimumPointCount) return null;
		points = selectNearestCluster(projection, points, properties.getClusterGapSize());
		return (points.size() < 3) ? null : points;
	}

	/**
	 * Keep the points of the cluster nearest to the viewer: sorted by distance, the points up to
	 * the first gap larger than the cluster gap size.
	 */
	private static ArrayList<OPoint3D> selectNearestCluster(ViewProjection projection, ArrayList<OPoint3D> points, double gap) {
		final OPoint3D origin = projection.getOrigin();
		ArrayList<OPoint3D> sorted = new ArrayList<OPoint3D>(points);
		Collections.sort(sorted, new Comparator<OPoint3D>() {
			@Override
			public int compare(OPoint3D a, OPoint3D b) {
				return Double.compare(a.getSquaredDistance(origin), b.getSquaredDistance(origin));
			}
		});
		if (gap <= 0.0) return sorted;
		ArrayList<OPoint3D> cluster = new ArrayList<OPoint3D>();
		double previous = -1.0;
		for (OPoint3D point : sorted) {
			double distance = point.getDistance(origin);
			if ((previous >= 0.0) && (distance - previous > gap)) break;
			cluster.add(point);
			previous = distance;
		}
		return cluster;
	}

	/** Create the position of the point closest to a ray, as a line: the drawn point under the pixel. */
	private static ViewCursorPosition createClosestPoint(ViewProjection projection, OLine3D ray, ArrayList<OPoint3D> points,
			double screenDPI, ViewCursorProperties properties) {
		OPoint3D best = null;
		double bestDistance = Double.MAX_VALUE;
		for (OPoint3D point : points) {
			double distance = ray.getProjectionPoint(point).getDistance(point);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = point;
			}
		}
		if (best == null) return null;
		OPlane3D plane = (points.size() >= 3) ? fitPlane(points) : null;
		double size = Math.max(properties.getMinimumCursorDistance(), getSymbolSize(projection, best, screenDPI));
		return createCursorPosition(projection, best, plane, size, 0.0, points.toArray(new OPoint3D[0]));
	}

	/** Create the position where a ray meets the plane fitted through points. */
	private static ViewCursorPosition createFlatSurfaceIntersection(ViewProjection projection, OLine3D ray, ArrayList<OPoint3D> points,
			double screenDPI, ViewCursorProperties properties) {
		OPlane3D plane = fitPlane(points);
		if (plane == null) return null;
		double t = plane.getLineIntersectionParameter(ray);
		// A plane seen edge-on, behind the viewer or met far from its points is not the surface under the pixel.
		if (Double.isNaN(t) || (t <= 0.0)) return null;
		OPoint3D point = ray.getPoint(t);
		if (!isAmongPoints(projection, point, points, properties.getClusterGapSize())) return null;
		double size = Math.max(properties.getMinimumCursorDistance(), getSymbolSize(projection, point, screenDPI));
		return createCursorPosition(projection, point, plane, size, getMeanDistance(plane, points), points.toArray(new OPoint3D[0]));
	}

	/**
	 * Create the position on the ridge between the two planes fitted through the points on
	 * either side of their common plane; points that fit one plane give the flat surface
	 * position.
	 */
	private static ViewCursorPosition createRidgeIntersection(ViewProjection projection, OLine3D ray, ArrayList<OPoint3D> points,
			double screenDPI, ViewCursorProperties properties) {
		OPlane3D plane = fitPlane(points);
		if (plane == null) return null;
		double flatError = getMeanDistance(plane, points);
		ArrayList<OPoint3D> above = new ArrayList<OPoint3D>(), below = new ArrayList<OPoint3D>();
		for (OPoint3D point : points) {
			if (plane.getValue(point) >= 0.0) above.add(point);
			else below.add(point);
		}
		OPlane3D plane1 = (above.size() >= 3) ? fitPlane(above) : null;
		OPlane3D plane2 = (below.size() >= 3) ? fitPlane(below) : null;
		OLine3D ridge = ((plane1 != null) && (plane2 != null)) ? plane1.getPlaneIntersection(plane2) : null;
		if (ridge == null) return createFlatSurfaceIntersection(projection, ray, points, screenDPI, properties);
		double ridgeError = (getMeanDistance(plane1, above) * above.size() + getMeanDistance(plane2, below) * below.size()) / points.size();
		// Two planes must fit clearly better than one.
		if (ridgeError >= 0.5 * flatError) return createFlatSurfaceIntersection(projection, ray, points, screenDPI, properties);
		OPoint3D point = closestPointOnLine(ridge, ray);
		if ((point == null) || !isAmongPoints(projection, point, points, properties.getClusterGapSize())) {
			return createFlatSurfaceIntersection(projection, ray, points, screenDPI, properties);
		}
		double size = Math.max(properties.getMinimumCursorDistance(), getSymbolSize(projection, point, screenDPI));
		OPlane3D symbolPlane = OPlane3D.create(point, plane.getNormal());
		return createCursorPosition(projection, point, symbolPlane, size, ridgeError, points.toArray(new OPoint3D[0]));
	}

	/**
	 * Check that a point lies among points in distance from the viewer: no nearer or farther than
	 * they are, give or take their spread (at least the cluster gap).
	 */
	private static boolean isAmongPoints(ViewProjection projection, OPoint3D point, ArrayList<OPoint3D> points, double gap) {
		OPoint3D origin = projection.getOrigin();
		double nearest = Double.MAX_VALUE, farthest = 0.0;
		for (OPoint3D p : points) {
			double d = p.getDistance(origin);
			nearest = Math.min(nearest, d);
			farthest = Math.max(farthest, d);
		}
		double margin = Math.max(gap, farthest - nearest), distance = point.getDistance(origin);
		return (distance >= nearest - margin) && (distance <= farthest + margin);
	}

	/** Return the point of a line closest to another line, or null for parallel lines. */
	private static OPoint3D closestPointOnLine(OLine3D line, OLine3D other) {
		OPoint3D d1 = line.getPoint1().subtract(line.getPoint0());
		OPoint3D d2 = other.getPoint1().subtract(other.getPoint0());
		OPoint3D r = line.getPoint0().subtract(other.getPoint0());
		double a = d1.dotProduct(d1), b = d1.dotProduct(d2), c = d2.dotProduct(d2);
		double d = d1.dotProduct(r), e = d2.dotProduct(r);
		double denominator = a * c - b * b;
		if (Math.abs(denominator) < 1e-12 * a * c) return null;
		double s = (b * e - c * d) / denominator;
		return line.getPoint(s);
	}

	/** Return the mean distance of points to a plane. */
	private static double getMeanDistance(OPlane3D plane, ArrayList<OPoint3D> points) {
		if (points.isEmpty()) return 0.0;
		double sum = 0.0;
		for (OPoint3D point : points) sum += plane.getDistance(point);
		return sum / points.size();
	}

	/**
	 * Fit a plane through points by least squares: through their centroid, normal to the
	 * direction of least spread (the eigenvector of the smallest eigenvalue of the covariance).
	 * @return The plane, or null for fewer than 3 points or points on a line
	 */
	static OPlane3D fitPlane(ArrayList<OPoint3D> points) {
		int n = points.size();
		if (n < 3) return null;
		double cx = 0, cy = 0, cz = 0;
		for (OPoint3D p : points) {
			cx += p.getX();
			cy += p.getY();
			cz += p.getZ();
		}
		cx /= n;
		cy /= n;
		cz /= n;
		double[][] m = new double[3][3];
		for (OPoint3D p : points) {
			double[] d = {p.getX() - cx, p.getY() - cy, p.getZ() - cz};
			for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) m[i][j] += d[i] * d[j];
		}
		double[][] vectors = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
		jacobi(m, vectors);
		int smallest = 0;
		for (int i = 1; i < 3; i++) if (m[i][i] < m[smallest][smallest]) smallest = i;
		// Points on a line span no surface: two eigenvalues vanish next to the largest (a band
		// narrower than about 1 % of its length, as one row of pixels with the noise of its depths).
		int vanishing = 0;
		double largest = Math.max(m[0][0], Math.max(m[1][1], m[2][2]));
		for (int i = 0; i < 3; i++) if (m[i][i] <= 1e-4 * largest) vanishing++;
		if ((largest <= 0.0) || (vanishing >= 2)) return null;
		OPoint3D normal = new OPoint3D(vectors[0][smallest], vectors[1][smallest], vectors[2][smallest], false);
		// The normal points to +Z, so that planes of the same surface have the same sign.
		if (normal.getZ() < 0.0) normal = normal.scale(-1.0);
		return OPlane3D.create(new OPoint3D(cx, cy, cz, false), normal);
	}

	/**
	 * Diagonalize a symmetric 3x3 matrix with Jacobi rotations; the eigenvalues end on the
	 * diagonal and the eigenvectors in the columns of vectors.
	 */
	private static void jacobi(double[][] a, double[][] vectors) {
		for (int sweep = 0; sweep < 50; sweep++) {
			double off = Math.abs(a[0][1]) + Math.abs(a[0][2]) + Math.abs(a[1][2]);
			if (off < 1e-15) return;
			for (int p = 0; p < 2; p++) {
				for (int q = p + 1; q < 3; q++) {
					if (Math.abs(a[p][q]) < 1e-300) continue;
					double theta = (a[q][q] - a[p][p]) / (2.0 * a[p][q]);
					double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1.0));
					if (theta == 0.0) t = 1.0;
					double c = 1.0 / Math.sqrt(t * t + 1.0), s = t * c;
					for (int k = 0; k < 3; k++) {
						double akp = a[k][p], akq = a[k][q];
						a[k][p] = c * akp - s * akq;
						a[k][q] = s * akp + c * akq;
					}
					for (int k = 0; k < 3; k++) {
						double apk = a[p][k], aqk = a[q][k];
						a[p][k] = c * apk - s * aqk;
						a[q][k] = s * apk + c * aqk;
					}
					for (int k = 0; k < 3; k++) {
						double vkp = vectors[k][p], vkq = vectors[k][q];
						vectors[k][p] = c * vkp - s * vkq;
						vectors[k][q] = s * vkp + c * vkq;
					}
				}
			}
		}
	}
}
