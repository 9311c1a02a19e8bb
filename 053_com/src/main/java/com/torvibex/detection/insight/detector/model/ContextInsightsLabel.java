package com.torvibex.detection.insight.detector.model;

/**
 * A label (class) of a context insights detector: its id and its name.
 */
public final class ContextInsightsLabel {

	private final int id;
	private final String name;

	/**
	 * @param id   label id
	 * @param name label name
	 */
	public ContextInsightsLabel(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * @return the label id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the label name
	 */
	public String getName() {
		return name;
	}
}
