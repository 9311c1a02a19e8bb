package com.torvibex.orbit.core.spath;

import com.torvibex.orbit.core.coordinate.Coordinate;

/**
 * A segment of a path part: a move (the start point), a line to a point, an arc through a middle
 * point to an end point, or a close back to the start. The segment holds the coordinates it adds
 * to the part; its start is the end of the previous segment.
 */
public class Segment {
    /** Type of the move that starts a part; one coordinate. */
    public static final byte TYPE_MOVE = 1;
    /** Type of a straight line; one coordinate, the end. */
    public static final byte TYPE_LINE = 2;
    /** Type of a circular arc; two coordinates, a point on the arc and the end. */
    public static final byte TYPE_ARC = 3;
    /** Type of a quadratic curve; two coordinates, the control point and the end. */
    public static final byte TYPE_QUAD = 4;
    /** Type of the close back to the start; no coordinate. */
    public static final byte TYPE_CLOSE = 7;

    private final int type;
    private final Coordinate[] coordinates;

    /**
     * Creates a segment; the number of coordinates must fit the type.
     */
    Segment(int type, Coordinate[] coordinates) {
        if (coordinates.length != SegmentUtil.getCoordinateCount(type)) {
            throw new IllegalArgumentException("Segment : A segment of type " + SegmentUtil.getTypeName(type) + " needs "
                    + SegmentUtil.getCoordinateCount(type) + " coordinates, not " + coordinates.length);
        }
        this.type = type;
        this.coordinates = coordinates;
    }

    /** Gets the type, one of the TYPE constants. */
    public int getType() {
        return type;
    }

    /** Gets the number of coordinates. */
    public int getCoordinateCount() {
        return coordinates.length;
    }

    /** Gets a coordinate, as held. */
    public Coordinate getCoordinate(int index) {
        return coordinates[index];
    }

    /** Gets the last coordinate, or null for a close. */
    final Coordinate getEnd() {
        return coordinates.length == 0 ? null : coordinates[coordinates.length - 1];
    }

    /** Gets the held coordinates. */
    final Coordinate[] coordinates() {
        return coordinates;
    }

    @Override
    public String toString() {
        return SegmentUtil.getTypeName(type) + java.util.Arrays.toString(coordinates);
    }
}
