package com.torvibex.app.ext.parallel_extraction.model;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

/**
 * A point of a feature line in one slice: where the line crosses the slice, in the metric
 * coordinate system of the extraction. A point can be a direction point (the line goes on in the
 * direction of its last two points) and can belong to a group of points moved together.
 */
public final class FeaturePoint {

	private final int pointId;
	private final int lineId;
	private final int sliceId;
	private Coord3dDouble coordinate;
	private boolean direction;
	private int groupId;

	/**
	 * @param pointId The id of the point, unique in the extraction.
	 * @param lineId The id of its feature line.
	 * @param sliceId The id of its slice.
	 * @param coordinate The position, in the metric coordinate system.
	 * @param direction True for a direction point.
	 */
	public FeaturePoint(int pointId, int lineId, int sliceId, Coord3dDouble coordinate, boolean direction) {
		this.pointId = pointId;
		this.lineId = lineId;
		this.sliceId = sliceId;
		this.coordinate = coordinate;
		this.direction = direction;
	}

	/** @return The id of the point. */
	public int getPointId() {
		return pointId;
	}

	/** @return The id of its feature line. */
	public int getLineId() {
		return lineId;
	}

	/** @return The id of its slice. */
	public int getSliceId() {
		return sliceId;
	}

	/** @return The position, in the metric coordinate system. */
	public Coord3dDouble getCoordinate() {
		return coordinate;
	}

	/** @param coordinate The new position, in the metric coordinate system. */
	public void setCoordinate(Coord3dDouble coordinate) {
		this.coordinate = coordinate;
	}

	/** @return True for a direction point. */
	public boolean isDirection() {
		return direction;
	}

	/** @param direction True for a direction point. */
	public void setDirection(boolean direction) {
		this.direction = direction;
	}

	/** @return The id of its group, 0 when it is in none. */
	public int getGroupId() {
		return groupId;
	}

	/** @param groupId The id of its group, 0 for none. */
	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	@Override
	public String toString() {
		return "point " + pointId + " (line " + lineId + ", slice " + sliceId + (direction ? ", direction" : "")
				+ (groupId != 0 ? ", group " + groupId : "") + ") " + coordinate;
	}
}
