package com.torvibex.orbitx.uif.viewer.measure2.model;

import com.torvibex.orbit.core.geom.OLine3D;

/**
 * One segment of a reference line for linear referencing, in a metric CRS: the segment itself and
 * the gap (in metres) between the end of the previous segment of the same line and its start.
 */
public class MetricLineSegment {

    private final OLine3D metricLine;
    private final double offset;

    /**
     * @param metricLine The segment, in a metric CRS
     * @param offset     The gap from the previous segment of the line (0 when they join)
     */
    public MetricLineSegment(OLine3D metricLine, double offset) {
        this.metricLine = metricLine;
        this.offset = offset;
    }

    /** @return the segment, in a metric CRS */
    public OLine3D getMetricLine() {
        return metricLine;
    }

    /** @return the gap from the previous segment of the line */
    public double getOffset() {
        return offset;
    }
}
