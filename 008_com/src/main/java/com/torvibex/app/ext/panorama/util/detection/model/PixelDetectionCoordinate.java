package com.torvibex.app.ext.panorama.util.detection.model;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.LinkedHashMap;
import java.util.function.Function;

/**
 * A point annotated in an image, in pixels (x to the right, y down).
 */
public final class PixelDetectionCoordinate extends PixelDetectionShape {

	// The pixel position
	private Coord2dDouble pixel;

	// The position in the viewer, or null when not visible
	private Point viewerPoint;

	/**
	 * Constructor.
	 *
	 * @param pixel pixel position
	 */
	public PixelDetectionCoordinate(final Coord2dDouble pixel) {
		this.pixel = pixel != null ? pixel : new Coord2dDouble(0, 0);
	}

	/**
	 * Get the pixel position.
	 *
	 * @return pixel
	 */
	public Coord2dDouble getPixel() {
		return pixel;
	}

	/**
	 * Get the position in the viewer, as last computed for rendering.
	 *
	 * @return viewer point, or null when not visible
	 */
	public Point getViewerPoint() {
		return viewerPoint;
	}

	@Override
	protected void putGeometry(final LinkedHashMap<String, Object> geometry) {
		geometry.put("PixelX", "" + (int) Math.round(pixel.getX()));
		geometry.put("PixelY", "" + (int) Math.round(pixel.getY()));
	}

	@Override
	public void updateViewer(final Function<Coord2dDouble, Point2D> pixelToViewer) {
		final Point2D p = pixelToViewer.apply(pixel);
		viewerPoint = p == null ? null : new Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
	}

	@Override
	public boolean transformPixels(final Function<Coord2dDouble, Coord2dDouble> transform) {
		final Coord2dDouble moved = transform.apply(pixel);
		if (moved == null) return false;
		pixel = moved;
		return true;
	}
}
