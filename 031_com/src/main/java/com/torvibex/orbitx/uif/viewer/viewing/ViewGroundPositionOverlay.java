package com.torvibex.orbitx.uif.viewer.viewing;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.util.TreeMap;

/**
 * Overlay of a view showing the positions shared by the {@link ViewingManager} (each when its
 * check box is on): the cursor position of the view the mouse is in (not drawn in that view
 * itself), the synchronize position and the focus position.
 */
public final class ViewGroundPositionOverlay implements I_ViewportOverlay {

	private static final Color CURSOR_COLOR = Color.YELLOW;
	private static final Color SYNCHRONIZE_COLOR = Color.RED;
	private static final Color FOCUS_COLOR = new Color(0, 160, 255);
	/** Half size of a mark, in pixels. */
	private static final int SIZE = 8;

	private final ViewingManager viewingManager;
	private final Component component;

	/** Create the overlay of a view component. */
	public ViewGroundPositionOverlay(ViewingManager viewingManager, Component component) {
		this.viewingManager = viewingManager;
		this.component = component;
	}

	@Override
	public void renderViewportOverlay(Graphics2D graphics, ViewDefinition view, TreeMap<String, Object> providers) {
		String crs = getCRS(view);
		if (crs == null) return;
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setStroke(new BasicStroke(2.0f));
			if (viewingManager.getActiveViewComponent() != component) {
				Point2D cursor = toPixel(view, viewingManager.getCursorPosition(crs));
				if (cursor != null) {
					g.setColor(CURSOR_COLOR);
					int x = (int) cursor.getX(), y = (int) cursor.getY();
					g.drawLine(x - SIZE, y, x + SIZE, y);
					g.drawLine(x, y - SIZE, x, y + SIZE);
				}
			}
			Point2D synchronize = toPixel(view, viewingManager.getSynchronizePosition(crs));
			if (synchronize != null) {
				g.setColor(SYNCHRONIZE_COLOR);
				g.drawOval((int) synchronize.getX() - SIZE, (int) synchronize.getY() - SIZE, 2 * SIZE, 2 * SIZE);
			}
			Point2D focus = toPixel(view, viewingManager.getFocusPosition(crs));
			if (focus != null) {
				g.setColor(FOCUS_COLOR);
				int x = (int) focus.getX(), y = (int) focus.getY();
				g.drawPolygon(new int[] {x, x + SIZE, x, x - SIZE}, new int[] {y - SIZE, y, y + SIZE, y}, 4);
			}
		}
		finally {
			g.dispose();
		}
	}

	/** Return the CRS of a view: of its projection for a 3D view. */
	static String getCRS(ViewDefinition view) {
		return view.hasProjection() ? view.getProjection().getCRS() : view.getCRS();
	}

	/**
	 * Return the pixel of a coordinate in a view (a 3D view or a 2D map), or null when there is no
	 * coordinate or it cannot be seen.
	 */
	static Point2D toPixel(ViewDefinition view, Coordinate coordinate) {
		if (coordinate == null) return null;
		if (view.hasProjection()) {
			double z = Double.isNaN(coordinate.getZ()) ? view.getDefaultZ() : coordinate.getZ();
			OPoint3D pixel = OPoint3D.create();
			if (!view.getProjection().worldToPixel(new OPoint3D(coordinate.getX(), coordinate.getY(), z, false), pixel)) return null;
			return new Point2D.Double(pixel.getX(), pixel.getY());
		}
		if (!view.hasSystemArea()) return null;
		return view.getWorkSet().getSystemToRenderTransform().transform(new Point2D.Double(coordinate.getX(), coordinate.getY()), null);
	}
}
