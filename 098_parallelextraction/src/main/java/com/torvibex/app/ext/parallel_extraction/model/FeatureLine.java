package com.torvibex.app.ext.parallel_extraction.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

/**
 * A feature line of the extraction (a kerb, a road marking, a rail): its points, one a slice,
 * in the order of the slices. An interrupted line is not carried on to new slices until it is
 * restarted.
 */
public final class FeatureLine {

	private final int lineId;
	private final TreeMap<Integer, FeaturePoint> points = new TreeMap<Integer, FeaturePoint>();
	private boolean interrupted;

	/**
	 * @param lineId The id of the line.
	 */
	public FeatureLine(int lineId) {
		this.lineId = lineId;
	}

	/** @return The id of the line. */
	public int getLineId() {
		return lineId;
	}

	/**
	 * Put the point of a slice, replacing the one the slice had.
	 * @param point The point.
	 */
	public void putPoint(FeaturePoint point) {
		points.put(point.getSliceId(), point);
	}

	/**
	 * @param sliceId The id of a slice.
	 * @return The point of the line in that slice, null when it has none.
	 */
	public FeaturePoint getPoint(int sliceId) {
		return points.get(sliceId);
	}

	/**
	 * @param sliceId The id of a slice.
	 * @return The point removed, null when the line had none there.
	 */
	public FeaturePoint removePoint(int sliceId) {
		return points.remove(sliceId);
	}

	/** @return The points, in the order of their slices. */
	public Collection<FeaturePoint> getPoints() {
		return new ArrayList<FeaturePoint>(points.values());
	}

	/** @return The number of points. */
	public int size() {
		return points.size();
	}

	/** @return True when the line is interrupted. */
	public boolean isInterrupted() {
		return interrupted;
	}

	/** @param interrupted True to interrupt the line, false to restart it. */
	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}
}
