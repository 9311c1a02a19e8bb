package com.torvibex.orbit.tool.spatial.line;

import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;

/**
 * Measures of lines.
 */
public final class Lines {
    private Lines() {
    }

    /** Gets the length in X, Y and Z of all parts of a path, arcs cut into chords. */
    public static double getPathLength(SPath path) {
        double length = 0;
        for (LineSegment segment : LineSegmentIterator.getPathSegments(path)) length += segment.getLength3D();
        return length;
    }
}
