package com.torvibex.detection.detector.model;

/**
 * A label (class) of a segmentation: its pixel value and its name.
 */
public final class SegmentationLabel {

	// The pixel value of the class
	private final int id;

	// The class name
	private final String name;

	/**
	 * Constructor
	 *
	 * @param id   pixel value of the class
	 * @param name class name
	 */
	public SegmentationLabel(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Get the pixel value of the class.
	 *
	 * @return id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Get the class name.
	 *
	 * @return name
	 */
	public String getName() {
		return name;
	}
}
