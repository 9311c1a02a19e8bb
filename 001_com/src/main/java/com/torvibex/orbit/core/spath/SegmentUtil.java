package com.torvibex.orbit.core.spath;

import com.torvibex.orbit.core.coordinate.Coordinate;

/**
 * Creation and naming of segments.
 */
public final class SegmentUtil {
    private SegmentUtil() {
    }

    /**
     * Gets the number of coordinates a segment type holds.
     *
     * @throws IllegalArgumentException for an unknown type
     */
    public static int getCoordinateCount(int type) {
        switch (type) {
            case Segment.TYPE_MOVE:
            case Segment.TYPE_LINE:
                return 1;
            case Segment.TYPE_ARC:
            case Segment.TYPE_QUAD:
                return 2;
            case Segment.TYPE_CLOSE:
                return 0;
            default:
                throw new IllegalArgumentException("SegmentUtil : Unknown segment type " + type);
        }
    }

    /** Gets the name of a segment type, or "unknown". */
    public static String getTypeName(int type) {
        switch (type) {
            case Segment.TYPE_MOVE: return "move";
            case Segment.TYPE_LINE: return "line";
            case Segment.TYPE_ARC: return "arc";
            case Segment.TYPE_QUAD: return "quad";
            case Segment.TYPE_CLOSE: return "close";
            default: return "unknown";
        }
    }

    /**
     * Creates a segment of a type from the coordinates starting at an offset.
     */
    public static Segment createSegment(int type, Coordinate[] coordinates, int offset) {
        if (type == Segment.TYPE_CLOSE) return new SegmentClose();
        Coordinate[] own = new Coordinate[getCoordinateCount(type)];
        System.arraycopy(coordinates, offset, own, 0, own.length);
        return new Segment(type, own);
    }

    /**
     * Creates segments of the given types, taking their coordinates in turn.
     *
     * @throws IllegalArgumentException when the number of coordinates does not fit the types
     */
    public static Segment[] createSegments(byte[] types, int typeCount, Coordinate[] coordinates, int coordinateCount) {
        Segment[] segments = new Segment[typeCount];
        int offset = 0;
        for (int i = 0; i < typeCount; i++) {
            int count = getCoordinateCount(types[i]);
            if (offset + count > coordinateCount) {
                throw new IllegalArgumentException("SegmentUtil : " + coordinateCount + " coordinates are too few for the segment types");
            }
            segments[i] = createSegment(types[i], coordinates, offset);
            offset += count;
        }
        if (offset != coordinateCount) {
            throw new IllegalArgumentException("SegmentUtil : " + coordinateCount + " coordinates do not fit the segment types, which take " + offset);
        }
        return segments;
    }
}
