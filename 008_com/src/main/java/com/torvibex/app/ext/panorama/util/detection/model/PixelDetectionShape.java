package com.torvibex.app.ext.panorama.util.detection.model;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.awt.geom.Point2D;
import java.util.LinkedHashMap;
import java.util.function.Function;

/**
 * What the pixel annotations of an image (coordinates, rectangles, lines and areas) have in
 * common: their attributes, in the order they were added, and their tags. The tags are also kept
 * as the attribute that the image pixel configuration names for them (the name tags).
 */
public abstract class PixelDetectionShape {

	/** Attribute name of the tags when the configuration names none. */
	public static final String DEFAULT_TAGS_NAME = "Tags";

	// The attributes, in the order they were added
	private final LinkedHashMap<String, Object> attributes = new LinkedHashMap<String, Object>();

	// The attribute name holding the tags
	private String nameTags = DEFAULT_TAGS_NAME;

	// The tags
	private String tags;

	/**
	 * Add (or replace) an attribute.
	 *
	 * @param name  attribute name
	 * @param value value
	 */
	public final void addAttribute(final String name, final String value) {
		if (name == null) return;
		attributes.put(name, value);
	}

	/**
	 * Add attributes without value (names of the image pixel configuration). Attributes already
	 * present keep their value.
	 *
	 * @param names attribute names (null adds nothing)
	 */
	public final void addAttributes(final java.util.ArrayList<String> names) {
		if (names == null) return;
		for (String name : names) {
			if (name != null && !attributes.containsKey(name)) attributes.put(name, "");
		}
	}

	/**
	 * Checks if the shape has an attribute.
	 *
	 * @param name attribute name
	 * @return true if present
	 */
	public final boolean containsAttribute(final String name) {
		return attributes.containsKey(name);
	}

	/**
	 * Get the attributes, with the pixel geometry of the shape filled in (PixelX/PixelY for a
	 * coordinate, PixelMinX/PixelMinY/PixelMaxX/PixelMaxY for a rectangle). Geometry names not
	 * among the attributes come first.
	 *
	 * @return attributes by name, a new map
	 */
	public final LinkedHashMap<String, Object> getAttributes() {
		final LinkedHashMap<String, Object> geometry = new LinkedHashMap<String, Object>();
		putGeometry(geometry);
		final LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();
		/* Geometry first, unless the attributes place it. */
		for (String name : geometry.keySet()) {
			if (!attributes.containsKey(name)) result.put(name, geometry.get(name));
		}
		for (String name : attributes.keySet()) {
			result.put(name, geometry.containsKey(name) ? geometry.get(name) : attributes.get(name));
		}
		return result;
	}

	/**
	 * Set the attribute name that holds the tags (from the image pixel configuration). Null keeps
	 * the default name.
	 *
	 * @param nameTags attribute name
	 */
	public final void setNameTags(final String nameTags) {
		if (nameTags != null && nameTags.trim().length() > 0) this.nameTags = nameTags.trim();
	}

	/**
	 * Set the tags; they are also stored as the tags attribute.
	 *
	 * @param tags tags, or null for none
	 */
	public final void setTags(final String tags) {
		this.tags = tags;
		if (tags != null) attributes.put(nameTags, tags);
	}

	/**
	 * Get the tags: those set, else the value of the tags attribute.
	 *
	 * @return tags or null
	 */
	public final String getTags() {
		if (tags != null) return tags;
		final Object value = attributes.get(nameTags);
		if (value == null) return null;
		final String text = value.toString();
		return text.length() > 0 ? text : null;
	}

	/**
	 * Get the attribute name that holds the tags.
	 *
	 * @return name
	 */
	public final String getNameTags() {
		return nameTags;
	}

	/**
	 * Put the pixel geometry of the shape as attributes.
	 *
	 * @param geometry receives the geometry values by name
	 */
	protected abstract void putGeometry(LinkedHashMap<String, Object> geometry);

	/**
	 * A viewer mapping as a coordinate mapping.
	 */
	protected static Function<Coord2dDouble, Coordinate> toCoordinates(final Function<Coord2dDouble, Point2D> pixelToViewer) {
		return c -> {
			final Point2D p = pixelToViewer.apply(c);
			return p == null ? null : new Coord2dDouble(p.getX(), p.getY());
		};
	}

	/**
	 * Compute the position of the shape in a viewer, from its pixels.
	 *
	 * @param pixelToViewer gives the viewer position of an image pixel, or null where the pixel
	 *                      is not visible
	 */
	public abstract void updateViewer(Function<Coord2dDouble, Point2D> pixelToViewer);

	/**
	 * Move the shape to other pixels (after a change of the photo projection).
	 *
	 * @param transform gives the new pixel of a pixel, or null where there is none
	 * @return false when a pixel has no new position (the shape is left unchanged)
	 */
	public abstract boolean transformPixels(Function<Coord2dDouble, Coord2dDouble> transform);

	/**
	 * Text form of the pixels of a path: "x y" pairs separated by ";".
	 *
	 * @param path pixel path
	 * @return text
	 */
	protected static String pathToText(final SPath path) {
		final StringBuilder text = new StringBuilder();
		for (Coordinate c : path.listCoordinates()) {
			if (text.length() > 0) text.append(';');
			text.append((int) Math.round(c.getX())).append(' ').append((int) Math.round(c.getY()));
		}
		return text.toString();
	}

	/**
	 * Map each pixel of a path.
	 *
	 * @param path  pixel path
	 * @param map   gives the new position of a pixel, or null where there is none
	 * @param close close the new path (an area)
	 * @return new path, or null when a pixel has no new position
	 */
	protected static SPath mapPath(final SPath path, final Function<Coord2dDouble, ? extends Coordinate> map,
			final boolean close) {
		final SPath result = new SPath(CoordinateModel.CM_2D);
		for (SPart part : path.listParts()) {
			final SPart newPart = new SPart(CoordinateModel.CM_2D);
			boolean first = true;
			for (Coordinate c : part.listCoordinates()) {
				final Coordinate p = map.apply(new Coord2dDouble(c.getX(), c.getY()));
				if (p == null) return null;
				final Coord2dDouble n = new Coord2dDouble(p.getX(), p.getY());
				if (first) newPart.moveTo(n);
				else newPart.lineTo(n);
				first = false;
			}
			if (first) continue;
			if (close) newPart.close();
			result.addPart(newPart);
		}
		return result;
	}
}
