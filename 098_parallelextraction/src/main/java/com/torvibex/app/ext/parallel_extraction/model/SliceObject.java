package com.torvibex.app.ext.parallel_extraction.model;

import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.render.ViewClip;

/**
 * A slice of the extraction: a vertical cut across the path at a distance from its start. Its
 * line goes across the path, in the metric coordinate system of the extraction; its view clip is
 * the box of the slice view that showed it.
 */
public final class SliceObject {

	private final int sliceId;
	private final double distance;
	private OLine3D metricLine;
	private ViewClip viewClip;
	private boolean saved;

	/**
	 * @param sliceId The id of the slice, from 1.
	 * @param distance Its distance from the start of the path, in metres.
	 * @param metricLine Its line across the path, in the metric coordinate system.
	 */
	public SliceObject(int sliceId, double distance, OLine3D metricLine) {
		this.sliceId = sliceId;
		this.distance = distance;
		this.metricLine = metricLine;
	}

	/** @return The id of the slice. */
	public int getSliceId() {
		return sliceId;
	}

	/** @return Its distance from the start of the path, in metres. */
	public double getDistance() {
		return distance;
	}

	/** @return Its line across the path, in the metric coordinate system. */
	public OLine3D getMetricLine() {
		return metricLine;
	}

	/** @param metricLine Its line across the path, in the metric coordinate system. */
	public void setMetricLine(OLine3D metricLine) {
		this.metricLine = metricLine;
	}

	/** @return The box of the slice view that showed it, null before it was shown. */
	public ViewClip getViewClip() {
		return viewClip;
	}

	/** @param viewClip The box of the slice view that shows it. */
	public void setViewClip(ViewClip viewClip) {
		this.viewClip = viewClip;
	}

	/** @return True when its feature points are saved. */
	public boolean isSaved() {
		return saved;
	}

	/** @param saved True when its feature points are saved. */
	public void setSaved(boolean saved) {
		this.saved = saved;
	}
}
