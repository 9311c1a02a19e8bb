package com.torvibex.orbit.core.spath;

import com.torvibex.orbit.core.coordinate.Coordinate;

/**
 * The segment that closes a part back to its start.
 */
public final class SegmentClose extends Segment {
    /** Creates a close segment. */
    public SegmentClose() {
        super(TYPE_CLOSE, new Coordinate[0]);
    }
}
