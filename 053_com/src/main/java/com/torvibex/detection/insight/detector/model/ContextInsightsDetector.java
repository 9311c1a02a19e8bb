package com.torvibex.detection.insight.detector.model;

import com.torvibex.detection.insight.InsightDetectionTypes;

import java.io.File;
import java.util.ArrayList;

/**
 * A context insights detector: a directory holding its model, with its metadata, labels and
 * display name.
 */
public final class ContextInsightsDetector {

	private final String location;
	private String displayName = null;
	private ContextInsightsMetadata metadata = null;
	private final ArrayList<ContextInsightsLabel> labels = new ArrayList<ContextInsightsLabel>();

	/**
	 * @param location directory of the detector
	 */
	public ContextInsightsDetector(String location) {
		this.location = location;
	}

	/** @return the directory path of the detector */
	public String getLocation() {
		return location;
	}

	/** @return the directory of the detector */
	public File getDirectory() {
		return new File(location);
	}

	/** @return the name of the directory of the detector */
	public String getDirName() {
		return getDirectory().getName();
	}

	/** @return the display name, or else the directory name */
	public String getDisplayName() {
		return displayName != null ? displayName : getDirName();
	}

	/** @param displayName the display name */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/** @param metadata the metadata */
	public void addMetadata(ContextInsightsMetadata metadata) {
		this.metadata = metadata;
	}

	/** @return the metadata, or null */
	public ContextInsightsMetadata getMetadata() {
		return metadata;
	}

	/** @param labels labels to add */
	public void addLabels(ArrayList<ContextInsightsLabel> labels) {
		this.labels.addAll(labels);
	}

	/**
	 * Checks if this program supports the detector: its metadata names a known task type.
	 *
	 * @return supported?
	 */
	public boolean hasSupport() {
		return metadata != null && InsightDetectionTypes.getJobType(metadata.getTaskType()) != null;
	}
}
