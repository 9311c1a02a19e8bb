package com.torvibex.detection.detector.model;

import java.util.LinkedHashMap;

/**
 * An object in an image, in pixel coordinates (a spatial object or a rectangle), with
 * additional attributes.
 */
public final class PixelObject {

	// The geometry in pixel coordinates
	private final Object spatialObject;

	// The additional attributes, in the order they were added
	private final LinkedHashMap<String, Object> additionalAttributes;

	/**
	 * Constructor
	 *
	 * @param spatialObject        geometry in pixel coordinates (spatial object or rectangle)
	 * @param additionalAttributes additional attributes, or null for none
	 */
	public PixelObject(Object spatialObject, LinkedHashMap<String, Object> additionalAttributes) {
		this.spatialObject = spatialObject;
		this.additionalAttributes = additionalAttributes != null ? additionalAttributes
				: new LinkedHashMap<String, Object>();
	}

	/**
	 * Get the geometry in pixel coordinates.
	 *
	 * @return spatial object or rectangle
	 */
	public Object getSpatialObject() {
		return spatialObject;
	}

	/**
	 * Add (or replace) an additional attribute.
	 *
	 * @param name  attribute name
	 * @param value value
	 */
	public void addAdditionalAttribute(String name, Object value) {
		additionalAttributes.put(name, value);
	}

	/**
	 * Get the additional attributes.
	 *
	 * @return attributes by name
	 */
	public LinkedHashMap<String, Object> getAdditionalAttributes() {
		return additionalAttributes;
	}
}
