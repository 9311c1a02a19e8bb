package com.torvibex.app.ext.feature_detection.cross_sections;

import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the points of one pass of the scanner: the GPS times of the section's points are split
 * where two consecutive times lie more than the time gap apart, and the group with the most points
 * is kept. Points without a GPS time pass.
 */
public class TimeFilter {

	/** The time range kept, inclusive. */
	private final double minTime;
	private final double maxTime;

	private TimeFilter(double minTime, double maxTime) {
		this.minTime = minTime;
		this.maxTime = maxTime;
	}

	/**
	 * The filter of the largest pass among the points.
	 * @param points the points of a section
	 * @param detector the detector, with the time gap
	 * @return the filter; one that keeps every point when no point has a time
	 */
	protected static TimeFilter filterByTime(List<CloudPoint> points, CrossSectionsDetector detector) {
		double gap = detector.params._timeGap;
		List<Double> times = new ArrayList<Double>();
		for (CloudPoint point : points) {
			Double time = getTime(point);
			if (time != null) times.add(time);
		}
		if (times.isEmpty()) {
			return new TimeFilter(-Double.MAX_VALUE, Double.MAX_VALUE);
		}
		Collections.sort(times);
		/* Step: the longest run of times without a gap. */
		int bestStart = 0, bestEnd = 0, start = 0;
		for (int i = 1; i <= times.size(); i++) {
			if (i == times.size() || times.get(i) - times.get(i - 1) > gap) {
				if (i - 1 - start > bestEnd - bestStart) {
					bestStart = start;
					bestEnd = i - 1;
				}
				start = i;
			}
		}
		Message.print(CrossSectionsDetector.MODULE, "Time filter keeps " + (bestEnd - bestStart + 1) + " of " + times.size() + " points");
		return new TimeFilter(times.get(bestStart), times.get(bestEnd));
	}

	/**
	 * @param point a point
	 * @return true when the point has no time or its time lies in the kept pass
	 */
	protected boolean checkPointTime(CloudPoint point) {
		Double time = getTime(point);
		return time == null || (time >= minTime && time <= maxTime);
	}

	private static Double getTime(CloudPoint point) {
		if (point.getAttributes() == null) return null;
		AttributeValue value = point.getNamedAttributeValue(StandardAttributes.GPS_TIME.getName());
		return value == null ? null : value.asDouble();
	}
}
