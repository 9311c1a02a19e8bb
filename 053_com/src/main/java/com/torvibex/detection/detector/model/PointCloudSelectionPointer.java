package com.torvibex.detection.detector.model;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;

import java.util.LinkedHashMap;

/**
 * A point cloud selection file to run a detector on, with the attributes to give to what is
 * detected in it.
 */
public final class PointCloudSelectionPointer {

	// The selection file
	private final String pointCloudSelectionFile;

	// The attributes, in the order they were added
	private final LinkedHashMap<AttributeDefinition, Object> attributes = new LinkedHashMap<AttributeDefinition, Object>();

	/**
	 * Constructor
	 *
	 * @param pointCloudSelectionFile selection file
	 */
	public PointCloudSelectionPointer(String pointCloudSelectionFile) {
		this.pointCloudSelectionFile = pointCloudSelectionFile;
	}

	/**
	 * Get the selection file.
	 *
	 * @return path
	 */
	public String getPointCloudSelectionFile() {
		return pointCloudSelectionFile;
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
