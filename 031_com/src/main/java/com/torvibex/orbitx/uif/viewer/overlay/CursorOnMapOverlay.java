package com.torvibex.orbitx.uif.viewer.overlay;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorPosition;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.TreeMap;

/**
 * Overlay of a 2D map showing the viewers of a group: the view position of each viewer with a
 * wedge in its view direction, and the position of its 3D cursor.
 */
public final class CursorOnMapOverlay implements I_ViewportOverlay {

	private static final Color VIEW_COLOR = new Color(0, 120, 255);
	private static final Color CURSOR_COLOR = Color.YELLOW;
	/** Length of the view direction wedge, in pixels. */
	private static final double WEDGE_LENGTH = 30.0;

	private final ViewerGroup viewerGroup;

	/** Create the overlay for the viewers of a group. */
	public CursorOnMapOverlay(ViewerGroup viewerGroup) {
		this.viewerGroup = viewerGroup;
	}

	@Override
	public void renderViewportOverlay(Graphics2D graphics, ViewDefinition view, TreeMap<String, Object> providers) {
		if ((view.getCRS() == null) || !view.hasSystemArea()) return;
		AffineTransform toPixel = view.getWorkSet().getSystemToRenderTransform();
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setStroke(new BasicStroke(2.0f));
			for (MapViewer viewer : viewerGroup.getViewers()) {
				if (!viewer.hasViewPosition() || (viewer.getViewCRS() == null)) continue;
				try {
					Point2D position = toPixel(viewer.getViewPosition(), viewer.getViewCRS(), view.getCRS(), toPixel);
					drawView(g, position, viewer.getViewPan(), viewer.getViewFOV(), toPixel);
					ViewCursorPosition cursor = viewer.getViewCursor().getCurrentPosition();
					if (cursor != null) {
						Point2D p = toPixel(cursor.getPosition(), viewer.getViewCRS(), view.getCRS(), toPixel);
						g.setColor(CURSOR_COLOR);
						g.drawOval((int) p.getX() - 5, (int) p.getY() - 5, 10, 10);
						g.drawLine((int) position.getX(), (int) position.getY(), (int) p.getX(), (int) p.getY());
					}
				}
				catch (Exception e) {
					Message.printError("CursorOnMapOverlay", e, "Error while drawing viewer '" + viewer.getName() + "'");
				}
			}
		}
		finally {
			g.dispose();
		}
	}

	/** Return the map pixel of a point of a viewer. */
	private static Point2D toPixel(OPoint3D point, String viewerCRS, String mapCRS, AffineTransform toPixel) {
		OPoint3D p = CRSTransform.transformPoint(point, viewerCRS, mapCRS);
		return toPixel.transform(new Point2D.Double(p.getX(), p.getY()), null);
	}

	/** Draw a view position with a wedge of its field of view, pointing in its pan direction. */
	private static void drawView(Graphics2D g, Point2D position, double pan, double fov, AffineTransform toPixel) {
		double half = Math.min(170.0, fov) / 2.0;
		Point2D left = getPixelDirection(pan - half, toPixel), right = getPixelDirection(pan + half, toPixel);
		GeneralPath wedge = new GeneralPath();
		wedge.moveTo(position.getX(), position.getY());
		wedge.lineTo(position.getX() + WEDGE_LENGTH * left.getX(), position.getY() + WEDGE_LENGTH * left.getY());
		wedge.lineTo(position.getX() + WEDGE_LENGTH * right.getX(), position.getY() + WEDGE_LENGTH * right.getY());
		wedge.closePath();
		g.setColor(new Color(VIEW_COLOR.getRed(), VIEW_COLOR.getGreen(), VIEW_COLOR.getBlue(), 80));
		g.fill(wedge);
		g.setColor(VIEW_COLOR);
		g.draw(wedge);
		g.fillOval((int) position.getX() - 4, (int) position.getY() - 4, 9, 9);
	}

	/** Return the unit pixel direction of a pan (degrees clockwise from north) on the map. */
	private static Point2D getPixelDirection(double pan, AffineTransform toPixel) {
		double angle = Math.toRadians(pan);
		Point2D d = toPixel.deltaTransform(new Point2D.Double(Math.sin(angle), Math.cos(angle)), null);
		double length = Math.hypot(d.getX(), d.getY());
		return (length == 0.0) ? new Point2D.Double(0.0, -1.0) : new Point2D.Double(d.getX() / length, d.getY() / length);
	}
}
