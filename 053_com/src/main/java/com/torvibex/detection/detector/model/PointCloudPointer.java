package com.torvibex.detection.detector.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;

import java.util.LinkedHashMap;

/**
 * A point cloud file to run a detector on, with a position and the attributes to give to what
 * is detected in it.
 */
public final class PointCloudPointer {

	// The point cloud file
	private final String pointCloudFile;

	// The position (may be null)
	private CRSCoordinate position = null;

	// The attributes, in the order they were added
	private final LinkedHashMap<AttributeDefinition, Object> attributes = new LinkedHashMap<AttributeDefinition, Object>();

	/**
	 * Constructor
	 *
	 * @param pointCloudFile point cloud file
	 */
	public PointCloudPointer(String pointCloudFile) {
		this.pointCloudFile = pointCloudFile;
	}

	/**
	 * Get the point cloud file.
	 *
	 * @return path
	 */
	public String getPointCloudFile() {
		return pointCloudFile;
	}

	/**
	 * Set the position.
	 *
	 * @param position position
	 */
	public void setPosition(CRSCoordinate position) {
		this.position = position;
	}

	/**
	 * Get the position.
	 *
	 * @return position, or null
	 */
	public CRSCoordinate getPosition() {
		return position;
	}

	/**
	 * Add (or replace) an attribute.
	 *
	 * @param definition attribute definition
	 * @param value      value
	 */
	public void addAttribute(AttributeDefinition definition, Object value) {
		attributes.put(definition, value);
	}

	/**
	 * Get the attributes.
	 *
	 * @return values by definition
	 */
	public LinkedHashMap<AttributeDefinition, Object> getAttributes() {
		return attributes;
	}
}
