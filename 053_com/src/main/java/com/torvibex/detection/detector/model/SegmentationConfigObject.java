package com.torvibex.detection.detector.model;

import java.util.ArrayList;

/**
 * The configuration of one segmentation detector in a segmentations file: its index (the
 * suffix of its segmentation images, -1 for the orbit segmentation), its name and its labels.
 */
public final class SegmentationConfigObject {

	// The index of the segmentation images
	private final int index;

	// The detector name
	private final String detectorName;

	// The labels, in the order they were added
	private final ArrayList<SegmentationLabel> labels = new ArrayList<SegmentationLabel>();

	/**
	 * Constructor
	 *
	 * @param index        index of the segmentation images (-1 for the orbit segmentation)
	 * @param detectorName detector name
	 */
	public SegmentationConfigObject(int index, String detectorName) {
		this.index = index;
		this.detectorName = detectorName;
	}

	/**
	 * Get the index of the segmentation images.
	 *
	 * @return index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Get the detector name.
	 *
	 * @return name
	 */
	public String getDetectorName() {
		return detectorName;
	}

	/**
	 * Add a label; a label with the same id is replaced.
	 *
	 * @param id   pixel value of the class
	 * @param name class name
	 */
	public void addLabel(int id, String name) {
		for (int i = 0; i < labels.size(); i++) {
			if (labels.get(i).getId() == id) {
				labels.set(i, new SegmentationLabel(id, name));
				return;
			}
		}
		labels.add(new SegmentationLabel(id, name));
	}

	/**
	 * Get the labels.
	 *
	 * @return labels
	 */
	public ArrayList<SegmentationLabel> getLabels() {
		return labels;
	}

	/**
	 * Get the name of the class of a pixel value.
	 *
	 * @param id pixel value
	 * @return class name, or null if the value has no label
	 */
	public String getLabel(int id) {
		for (SegmentationLabel label : labels) {
			if (label.getId() == id)
				return label.getName();
		}
		return null;
	}

	/**
	 * Checks if another configuration is of the same segmentation (same index and detector name).
	 *
	 * @param other other configuration
	 * @return same?
	 */
	public boolean same(SegmentationConfigObject other) {
		if (other == null)
			return false;
		if (index != other.index)
			return false;
		return detectorName == null ? other.detectorName == null : detectorName.equals(other.detectorName);
	}
}
