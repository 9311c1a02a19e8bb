package com.torvibex.app.ext.panorama.util.detection.model;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.spath.SPath;

import java.awt.geom.Point2D;
import java.util.LinkedHashMap;
import java.util.function.Function;

/**
 * An area annotated in an image, in pixels (x to the right, y down): a closed outline.
 */
public final class PixelDetectionArea extends PixelDetectionShape {

	// The pixel path
	private SPath path;

	// The path as seen in the viewer, or null when not visible
	private SPath viewerPath;

	/**
	 * Constructor.
	 *
	 * @param path pixel path
	 */
	public PixelDetectionArea(final SPath path) {
		this.path = path != null ? path : new SPath(CoordinateModel.CM_2D);
	}

	/**
	 * Get the pixel path.
	 *
	 * @return path
	 */
	public SPath getPath() {
		return path;
	}

	/**
	 * Get the path as seen in the viewer, as last computed for rendering.
	 *
	 * @return path, or null when not visible
	 */
	public SPath getViewerArea() {
		return viewerPath;
	}

	@Override
	protected void putGeometry(final LinkedHashMap<String, Object> geometry) {
		geometry.put("PixelArea", pathToText(path));
	}

	@Override
	public void updateViewer(final Function<Coord2dDouble, Point2D> pixelToViewer) {
		viewerPath = mapPath(path, toCoordinates(pixelToViewer), true);
	}

	@Override
	public boolean transformPixels(final Function<Coord2dDouble, Coord2dDouble> transform) {
		final SPath moved = mapPath(path, transform, true);
		if (moved == null) return false;
		path = moved;
		return true;
	}
}
