/*
 * Draws the last geocode result of the viewing manager over a view, with the bounds as an outline
 * and the position as a pin. Both are asked from the manager in the view's CRS and turned into
 * pixels by the helpers of ViewGroundPositionOverlay, so 3D views and 2D maps work alike.
 */
package com.torvibex.orbitx.uif.viewer.viewing;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.util.TreeMap;

/**
 * Overlay of a view showing the last geocode result of the {@link ViewingManager}: the position
 * as a pin and the bounds as an outline.
 */
public final class ViewGeocodeOverlay implements I_ViewportOverlay {

	private static final Color COLOR = new Color(220, 0, 120);

	private final ViewingManager viewingManager;

	/** Create the overlay. */
	public ViewGeocodeOverlay(ViewingManager viewingManager) {
		this.viewingManager = viewingManager;
	}

	@Override
	public void renderViewportOverlay(Graphics2D graphics, ViewDefinition view, TreeMap<String, Object> providers) {
		String crs = ViewGroundPositionOverlay.getCRS(view);
		// A view without a CRS gets nothing drawn.
		if (crs == null) return;
		// A copy keeps the hint, colour and stroke from leaking into later overlays.
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(COLOR);
			g.setStroke(new BasicStroke(2.0f));
			SpatialBounds bounds = viewingManager.getGeocodeBounds(crs);
			if ((bounds != null) && bounds.isValid()) {
				Polygon outline = new Polygon();
				double[][] corners = {{bounds.getMinX(), bounds.getMinY()}, {bounds.getMaxX(), bounds.getMinY()},
					{bounds.getMaxX(), bounds.getMaxY()}, {bounds.getMinX(), bounds.getMaxY()}};
				for (double[] corner : corners) {
					Point2D pixel = ViewGroundPositionOverlay.toPixel(view, new Coord2dDouble(corner[0], corner[1]));
					// A corner that cannot be seen is dropped.
					if (pixel != null) outline.addPoint((int) pixel.getX(), (int) pixel.getY());
				}
				// The outline is drawn only when all four corners map to pixels.
				if (outline.npoints == 4) g.drawPolygon(outline);
			}
			Point2D pin = ViewGroundPositionOverlay.toPixel(view, viewingManager.getGeocodePosition(crs));
			if (pin != null) {
				int x = (int) pin.getX(), y = (int) pin.getY();
				// For a position at (100, 200), the head spans x 94–106 and y 180–192, and the
				// stem runs from y 192 to 200, so the tip marks the position.
				g.fillOval(x - 6, y - 20, 12, 12);
				g.drawLine(x, y - 8, x, y);
			}
		}
		finally {
			g.dispose();
		}
	}
}
