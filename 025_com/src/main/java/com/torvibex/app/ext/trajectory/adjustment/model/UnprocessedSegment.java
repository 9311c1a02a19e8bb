/*
 * Describes one trajectory segment by its file, current and missing flags, a segment number kept
 * as text, a time range and a position range. insideTimeRange tests overlap against the stored
 * time range, and getNumberOfSegment normalizes the number text.
 */
package com.torvibex.app.ext.trajectory.adjustment.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;

import java.io.File;

public final class UnprocessedSegment {


    private File ommtaFile;
    private boolean currentSegment;
    private boolean missingSegment;
    private double[] timeRange;
    private CRSCoordinate[] positionRange;
    private String numberOfSegment;

    public UnprocessedSegment(File ommtaFile, boolean currentSegment, boolean missingSegment, 
            String numberOfSegment, double[] timeRange, CRSCoordinate[] positionRange) {
        this.ommtaFile = ommtaFile;
        this.currentSegment = currentSegment;
        this.missingSegment = missingSegment;
        this.numberOfSegment = numberOfSegment;
        this.timeRange = timeRange;
        this.positionRange = positionRange;
    }

    public final File getOmmtaFile() {
        return ommtaFile;
    }

    public final boolean isCurrentSegment() {
        return currentSegment;
    }

    public final boolean isMissingSegment() {
        return missingSegment;
    }

    /**
     * Normalizes the number through int parsing, so "007" comes back as "7"; null yields an empty
     * string, and text that is not an integer throws NumberFormatException.
     */
    public final String getNumberOfSegment() {
        if(numberOfSegment==null){
            return "";
        } else {
            return "" + Integer.parseInt(numberOfSegment);
        }
    }

    /**
     * A query counts as inside only if its start lies in [rangeStart, rangeEnd) or its end lies in
     * (rangeStart, rangeEnd]. With range [10, 20], query (5, 15) passes on its end, while (5, 25)
     * fails because neither endpoint falls within the range.
     */
    public final boolean insideTimeRange(double timeStart, double timeEnd) {
        if(timeRange==null){
            return false;
        }
        // Reads the first two elements, so a non-null timeRange needs at least two entries, start
        // first.
        double rangeStart = timeRange[0];
        double rangeEnd = timeRange[1];
        return (timeStart >= rangeStart && timeStart < rangeEnd) ||
                (timeEnd > rangeStart && timeEnd <= rangeEnd);
    }

    public final double[] getTimeRange() {
        return timeRange;
    }

    public final CRSCoordinate[] getPositionRange() {
        return positionRange;
    }

}
