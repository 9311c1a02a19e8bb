package com.torvibex.app.ext.parallel_extraction.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;

/**
 * A feature point as the views see it: its position in the coordinate system of a view, with its
 * ids and the state of its line. It is a copy: changing the extraction does not change it.
 */
public final class FeatureCoordinate {

	private final int pointId;
	private final int lineId;
	private final int sliceId;
	private final int groupId;
	private final CRSCoordinate coordinate;
	private final boolean direction;
	private final boolean interrupt;

	/**
	 * @param point The feature point.
	 * @param coordinate Its position in the coordinate system of the view.
	 * @param interrupt True when its line is interrupted.
	 */
	public FeatureCoordinate(FeaturePoint point, CRSCoordinate coordinate, boolean interrupt) {
		this(point.getPointId(), point.getLineId(), point.getSliceId(), point.getGroupId(), coordinate, point.isDirection(), interrupt);
	}

	private FeatureCoordinate(int pointId, int lineId, int sliceId, int groupId, CRSCoordinate coordinate, boolean direction,
			boolean interrupt) {
		this.pointId = pointId;
		this.lineId = lineId;
		this.sliceId = sliceId;
		this.groupId = groupId;
		this.coordinate = coordinate;
		this.direction = direction;
		this.interrupt = interrupt;
	}

	/** @return A copy of this feature coordinate. */
	public FeatureCoordinate copy() {
		return new FeatureCoordinate(pointId, lineId, sliceId, groupId, new CRSCoordinate(coordinate.getCRS(), coordinate.getCoordinate().copy()),
				direction, interrupt);
	}

	/** @return The position with its coordinate system. */
	public CRSCoordinate getCRSCoordinate() {
		return coordinate;
	}

	/** @return The position in the coordinate system of the view. */
	public Coordinate getCoordinate() {
		return coordinate.getCoordinate();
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

	/** @return The id of its group, 0 when it is in none. */
	public int getGroupId() {
		return groupId;
	}

	/** @return True for a direction point. */
	public boolean isDirection() {
		return direction;
	}

	/** @return True when its line is interrupted. */
	public boolean isInterrupt() {
		return interrupt;
	}
}
