package com.torvibex.orbitx.uif.viewer.handler;

import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.render.display.DisplayHotspotRectangle;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.mouse.MouseDrag;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

/**
 * The handles of a 3D box (a clip box or a symbol box): drawing the box with its handles, and
 * the mouse gesture dragging them. The "move" handle at the center moves the box over the
 * horizontal plane through it; the "side0" to "side5" handles at the side centers (bottom, -X,
 * +X, -Y, +Y, top) move that side, the opposite side staying in place.
 */
public final class DragBoxHandle extends MouseDrag {

	public static final String NAME = "DragBoxHandle";
	/** Identifier of the move handle. */
	public static final String HANDLE_MOVE = "move";
	/** Prefix of the identifiers of the side handles. */
	public static final String HANDLE_SIDE = "side";
	/** Half size of a handle, in pixels. */
	private static final int HANDLE_SIZE = 5;

	private final MapViewer viewer;
	private final DragBoxContext context;
	private String handle;
	private SpatialBox pressBox;
	private ViewProjection projection;

	/** Create the gesture dragging the handles of the box of a context in a viewer. */
	public DragBoxHandle(MapViewer viewer, DragBoxContext context) {
		this.viewer = viewer;
		this.context = context;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	// ***************************************************************************
	// Dragging

	@Override
	public boolean acceptsPress(MouseEvent event) {
		if (!SwingUtilities.isLeftMouseButton(event) || (viewer.getViewCRS() == null)) return false;
		DisplayHotspotList handles = context.getDisplayHandles(viewer.getViewCRS());
		DisplayHotspot hotspot = (handles == null) ? null : handles.find(event.getX(), event.getY());
		return (hotspot != null) && isHandle(hotspot.getIdentifier());
	}

	@Override
	public void mousePressed(MouseEvent event) {
		DisplayHotspot hotspot = context.getDisplayHandles(viewer.getViewCRS()).find(event.getX(), event.getY());
		handle = (String) hotspot.getIdentifier();
		pressBox = context.getDisplayBox(viewer.getViewCRS(), handle);
		projection = viewer.getViewComponent().getDisplayViewProjection();
		viewer.getViewComponent().setFastRender(true);
	}

	@Override
	public void mouseDragged(MouseEvent event) {
		SpatialBox box = dragged(event);
		if (box == null) return;
		context.setDisplayBox(box, handle, false);
		context.renderViewers();
	}

	@Override
	public void mouseReleased(MouseEvent event) {
		SpatialBox box = dragged(event);
		viewer.getViewComponent().setFastRender(false);
		if (box != null) context.setDisplayBox(box, handle, true);
		context.renderViewers();
		handle = null;
		pressBox = null;
		projection = null;
	}

	/** Return the box as dragged to the mouse, or null if it cannot be computed. */
	private SpatialBox dragged(MouseEvent event) {
		if ((pressBox == null) || (projection == null)) return null;
		OLine3D ray = OLine3D.create();
		projection.pixelToWorld(event.getX() + 0.5, event.getY() + 0.5, ray);
		SpatialBox box = pressBox.copy();
		OPoint3D origin = pressBox.getOrigin();
		if (HANDLE_MOVE.equals(handle)) {
			// The center follows the mouse over the horizontal plane through it.
			double dz = ray.getPoint1().getZ() - ray.getPoint0().getZ();
			if (OLine3D.isNearZero(dz)) return null;
			OPoint3D point = ray.getPoint((origin.getZ() - ray.getPoint0().getZ()) / dz);
			box.setOrigin(new OPoint3D(point.getX(), point.getY(), origin.getZ(), false));
			return box;
		}
		int side = Integer.parseInt(handle.substring(HANDLE_SIDE.length()));
		OPoint3D sideCenter = pressBox.getRibCenterPoint(20 + side);
		OPoint3D axis = sideCenter.subtract(origin);
		double halfSize = axis.getLength();
		if (halfSize == 0.0) return null;
		axis = axis.scale(1.0 / halfSize);
		// The side goes to the point of its axis nearest to the mouse ray; the opposite side stays.
		double t = closestParameter(origin, axis, ray);
		if (Double.isNaN(t)) return null;
		double newHalfSize = Math.max(0.01, 0.5 * (t + halfSize));
		box.setOrigin(origin.addScaled(axis, newHalfSize - halfSize));
		double ratio = newHalfSize / halfSize;
		boolean keepRatio = context.getKeep3DRatio();
		if ((side == 1) || (side == 2)) box.setSizeX(newHalfSize);
		else if (keepRatio) box.setSizeX(pressBox.getSizeX() * ratio);
		if ((side == 3) || (side == 4)) box.setSizeY(newHalfSize);
		else if (keepRatio) box.setSizeY(pressBox.getSizeY() * ratio);
		if ((side == 0) || (side == 5)) box.setSizeZ(newHalfSize);
		else if (keepRatio) box.setSizeZ(pressBox.getSizeZ() * ratio);
		return box;
	}

	/** Return the parameter along a unit axis of its point nearest to a ray, or NaN when parallel. */
	private static double closestParameter(OPoint3D origin, OPoint3D axis, OLine3D ray) {
		OPoint3D d = ray.getPoint1().subtract(ray.getPoint0());
		OPoint3D r = origin.subtract(ray.getPoint0());
		double b = axis.dotProduct(d), c = d.dotProduct(d);
		double e = axis.dotProduct(r), f = d.dotProduct(r);
		double denominator = c - b * b;
		if (Math.abs(denominator) < 1e-12 * c) return Double.NaN;
		return (b * f - c * e) / denominator;
	}

	private static boolean isHandle(Object identifier) {
		return HANDLE_MOVE.equals(identifier) || ((identifier instanceof String) && ((String) identifier).startsWith(HANDLE_SIDE));
	}

	// ***************************************************************************
	// Drawing

	/**
	 * Draw a box in a view, optionally with its handles and sizes.
	 * @param g The graphics of the view
	 * @param viewerComponent The view
	 * @param projection The projection of the view
	 * @param overlayHotspots The hotspot list of the view to register the handles in (may be null)
	 * @param boxHotspots The hotspot list of the box to register the handles in (may be null)
	 * @param box The box, in the CRS of the view
	 * @param alpha The opacity of the outline
	 * @param color The color of the outline
	 * @param lineWidth The width of the outline
	 * @param handleAlpha The opacity of the handles
	 * @param handler The handler of the handle hotspots (may be null)
	 * @param drawHandles True to draw the handles
	 * @param showSizes True to draw the sizes of the box
	 * @param keep3DRatio True when resizing keeps the proportions: the side handles are then drawn round
	 * @param activeHandle The handle being dragged, drawn highlighted (may be null)
	 */
	public static void drawClipBox(Graphics2D g, ViewerComponent viewerComponent, ViewProjection projection,
			DisplayHotspotList overlayHotspots, DisplayHotspotList boxHotspots, SpatialBox box, float alpha, Color color,
			float lineWidth, float handleAlpha, DisplayHotspotHandler handler, boolean drawHandles, boolean showSizes,
			boolean keep3DRatio, String activeHandle) {
		if ((box == null) || (projection == null)) return;
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			Point2D[] corners = new Point2D[8];
			for (int i = 0; i < 8; i++) corners[i] = toPixel(projection, box.getRibCenterPoint(i));
			g2.setColor(color);
			g2.setStroke(new BasicStroke(lineWidth));
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clamp(alpha)));
			// Each rib joins two corners differing in one axis bit.
			for (int i = 0; i < 8; i++) {
				for (int bit = 1; bit <= 4; bit <<= 1) {
					int j = i | bit;
					if ((j == i) || (corners[i] == null) || (corners[j] == null)) continue;
					g2.drawLine((int) corners[i].getX(), (int) corners[i].getY(), (int) corners[j].getX(), (int) corners[j].getY());
				}
			}
			if (showSizes) {
				g2.setComposite(AlphaComposite.SrcOver);
				drawSize(g2, projection, box.getRibCenterPoint(8), 2.0 * box.getSizeX());
				drawSize(g2, projection, box.getRibCenterPoint(12), 2.0 * box.getSizeY());
				drawSize(g2, projection, box.getRibCenterPoint(16), 2.0 * box.getSizeZ());
			}
			if (!drawHandles) return;
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clamp(handleAlpha)));
			drawHandle(g2, projection, box.getOrigin(), HANDLE_MOVE, false, activeHandle, handler, overlayHotspots, boxHotspots);
			for (int side = 0; side < 6; side++) {
				drawHandle(g2, projection, box.getRibCenterPoint(20 + side), HANDLE_SIDE + side, keep3DRatio, activeHandle, handler,
					overlayHotspots, boxHotspots);
			}
		}
		finally {
			g2.dispose();
		}
	}

	/** Return the cursor of a handle hotspot. */
	public static Cursor getCursor(DisplayHotspot hotspot) {
		Object id = hotspot.getIdentifier();
		if (HANDLE_MOVE.equals(id)) return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
		if ((HANDLE_SIDE + "1").equals(id)) return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
		if ((HANDLE_SIDE + "2").equals(id)) return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
		if ((HANDLE_SIDE + "3").equals(id) || (HANDLE_SIDE + "0").equals(id)) return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
		if ((HANDLE_SIDE + "4").equals(id) || (HANDLE_SIDE + "5").equals(id)) return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
		return Cursor.getDefaultCursor();
	}

	private static void drawHandle(Graphics2D g, ViewProjection projection, OPoint3D point, String id, boolean round, String activeHandle,
			DisplayHotspotHandler handler, DisplayHotspotList overlayHotspots, DisplayHotspotList boxHotspots) {
		Point2D pixel = toPixel(projection, point);
		if (pixel == null) return;
		int x = (int) pixel.getX() - HANDLE_SIZE, y = (int) pixel.getY() - HANDLE_SIZE, size = 2 * HANDLE_SIZE + 1;
		g.setColor(id.equals(activeHandle) ? Color.YELLOW : Color.WHITE);
		if (round) g.fillOval(x, y, size, size);
		else g.fillRect(x, y, size, size);
		g.setColor(Color.BLACK);
		if (round) g.drawOval(x, y, size, size);
		else g.drawRect(x, y, size, size);
		// Nearer handles win where handles overlap.
		double depth = point.getDistance(projection.getOrigin());
		DisplayHotspotRectangle hotspot = new DisplayHotspotRectangle(handler, id, depth, NAME, x, y, size, size);
		if (overlayHotspots != null) overlayHotspots.add(hotspot);
		if (boxHotspots != null) boxHotspots.add(hotspot);
	}

	private static void drawSize(Graphics2D g, ViewProjection projection, OPoint3D point, double size) {
		Point2D pixel = toPixel(projection, point);
		if (pixel == null) return;
		String text = String.format("%.2f m", size);
		g.setColor(Color.BLACK);
		g.drawString(text, (int) pixel.getX() + 5, (int) pixel.getY() + 1);
		g.setColor(Color.WHITE);
		g.drawString(text, (int) pixel.getX() + 4, (int) pixel.getY());
	}

	private static Point2D toPixel(ViewProjection projection, OPoint3D point) {
		OPoint3D pixel = OPoint3D.create();
		if (!projection.worldToPixel(point, pixel)) return null;
		return new Point2D.Double(pixel.getX(), pixel.getY());
	}

	private static float clamp(float alpha) {
		return Math.max(0.0f, Math.min(1.0f, alpha));
	}
}
