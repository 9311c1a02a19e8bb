package com.torvibex.app.ext.panorama.util.detection.model;

import java.util.ArrayList;

/**
 * The image pixel configuration of an image directory: the attributes each annotation carries
 * (names, in order), the attribute that holds the tags of an annotation, and the constants each
 * image carries once.
 */
public class ImagePixelConfig {

	// The file read
	private final String fileName;

	// The attribute names
	private final ArrayList<String> attributes;

	// The attribute name of the tags
	private final String tags;

	// The constant names
	private final ArrayList<String> constants;

	/**
	 * Constructor.
	 *
	 * @param fileName   configuration file
	 * @param attributes attribute names (null for none)
	 * @param tags       attribute name of the tags, or null
	 * @param constants  constant names (null for none)
	 */
	public ImagePixelConfig(final String fileName, final ArrayList<String> attributes, final String tags,
			final ArrayList<String> constants) {
		this.fileName = fileName;
		this.attributes = attributes != null ? attributes : new ArrayList<String>();
		this.tags = tags;
		this.constants = constants != null ? constants : new ArrayList<String>();
	}

	/** @return the configuration file */
	public final String getFileName() {
		return fileName;
	}

	/** @return the attribute names (a copy) */
	public final ArrayList<String> getAttributes() {
		return new ArrayList<String>(attributes);
	}

	/** @return the attribute name of the tags, or null */
	public final String getTags() {
		return tags;
	}

	/** @return the constant names (a copy) */
	public final ArrayList<String> getConstants() {
		return new ArrayList<String>(constants);
	}
}
