package com.torvibex.app.ext.panorama.util.detection.model;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.spath.SPart;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.LinkedHashMap;
import java.util.function.Function;

/**
 * A box annotated in an image, in pixels (x to the right, y down).
 */
public final class PixelDetectionRectangle extends PixelDetectionShape {

	// The pixel box
	private Rectangle2D.Double rectangle;

	// The box as seen in the viewer, or null when not visible
	private SPart viewerPolygon;

	/**
	 * Constructor.
	 *
	 * @param rectangle pixel box
	 */
	public PixelDetectionRectangle(final Rectangle2D.Double rectangle) {
		this.rectangle = rectangle != null ? rectangle : new Rectangle2D.Double();
	}

	/**
	 * Get the pixel box.
	 *
	 * @return box
	 */
	public Rectangle2D.Double getRectangle() {
		return rectangle;
	}

	/**
	 * Get the box as seen in the viewer (a closed polygon, since a panorama bends its edges), as
	 * last computed for rendering.
	 *
	 * @return polygon, or null when not visible
	 */
	public SPart getViewerPolygon() {
		return viewerPolygon;
	}

	@Override
	protected void putGeometry(final LinkedHashMap<String, Object> geometry) {
		geometry.put("PixelMinX", "" + (int) Math.round(rectangle.getMinX()));
		geometry.put("PixelMinY", "" + (int) Math.round(rectangle.getMinY()));
		geometry.put("PixelMaxX", "" + (int) Math.round(rectangle.getMaxX()));
		geometry.put("PixelMaxY", "" + (int) Math.round(rectangle.getMaxY()));
	}

	/*
	 * The border of the box, with intermediate points on each edge.
	 */
	private Coord2dDouble[] getBorder(final int stepsPerEdge) {
		final double x0 = rectangle.getMinX(), y0 = rectangle.getMinY();
		final double x1 = rectangle.getMaxX(), y1 = rectangle.getMaxY();
		final double[][] corners = {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}};
		final Coord2dDouble[] border = new Coord2dDouble[4 * stepsPerEdge];
		for (int c = 0; c < 4; c++) {
			final double[] a = corners[c], b = corners[(c + 1) % 4];
			for (int s = 0; s < stepsPerEdge; s++) {
				final double t = s / (double) stepsPerEdge;
				border[c * stepsPerEdge + s] = new Coord2dDouble(a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]));
			}
		}
		return border;
	}

	@Override
	public void updateViewer(final Function<Coord2dDouble, Point2D> pixelToViewer) {
		final SPart part = new SPart(CoordinateModel.CM_2D);
		boolean first = true;
		for (Coord2dDouble c : getBorder(8)) {
			final Point2D p = pixelToViewer.apply(c);
			/* A border pixel out of sight hides the box. */
			if (p == null) {
				viewerPolygon = null;
				return;
			}
			if (first) part.moveTo(new Coord2dDouble(p.getX(), p.getY()));
			else part.lineTo(new Coord2dDouble(p.getX(), p.getY()));
			first = false;
		}
		part.close();
		viewerPolygon = part;
	}

	@Override
	public boolean transformPixels(final Function<Coord2dDouble, Coord2dDouble> transform) {
		/* The new box holds the moved border. */
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Coord2dDouble c : getBorder(4)) {
			final Coord2dDouble m = transform.apply(c);
			if (m == null) return false;
			minX = Math.min(minX, m.getX());
			minY = Math.min(minY, m.getY());
			maxX = Math.max(maxX, m.getX());
			maxY = Math.max(maxY, m.getY());
		}
		rectangle = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
		return true;
	}
}
