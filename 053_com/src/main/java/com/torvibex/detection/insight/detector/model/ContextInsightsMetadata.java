package com.torvibex.detection.insight.detector.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The metadata of a context insights detector (its metadata.xml): the task it does, its model
 * and versions, and its features, parameters and label remapping.
 */
public final class ContextInsightsMetadata {

	private final String taskType;
	private final String subTaskType;
	private String dateTime;
	private String version;
	private String comments;
	private String model;
	private String modelVersion;
	private final ArrayList<String> features = new ArrayList<String>();
	private final LinkedHashMap<String, String> parameters2D = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, String> parameters3D = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, String> remapping = new LinkedHashMap<String, String>();

	/**
	 * @param taskType    task type
	 * @param subTaskType sub task type
	 */
	public ContextInsightsMetadata(String taskType, String subTaskType) {
		this.taskType = taskType;
		this.subTaskType = subTaskType;
	}

	/** @return the task type */
	public String getTaskType() {
		return taskType;
	}

	/** @return the sub task type */
	public String getSubTaskType() {
		return subTaskType;
	}

	/** @return the creation date and time, or null */
	public String getDateTime() {
		return dateTime;
	}

	/** @param dateTime the creation date and time */
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	/** @return the version, or null */
	public String getVersion() {
		return version;
	}

	/** @param version the version */
	public void setVersion(String version) {
		this.version = version;
	}

	/** @param comments the comments */
	public void setComments(String comments) {
		this.comments = comments;
	}

	/** @param model the model name */
	public void setModel(String model) {
		this.model = model;
	}

	/** @param modelVersion the model version */
	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	/** @param feature a feature */
	public void addFeature(String feature) {
		features.add(feature);
	}

	/** Add a 2D parameter. */
	public void addParameter2D(String name, String value) {
		parameters2D.put(name, value);
	}

	/** Add a 3D parameter. */
	public void addParameter3D(String name, String value) {
		parameters3D.put(name, value);
	}

	/** Add a remapping of a source label to a target label. */
	public void addRemapping(String source, String target) {
		remapping.put(source, target);
	}
}
