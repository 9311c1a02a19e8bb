package com.torvibex.orbit.core.spath.area;

import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;

/**
 * Point-in-ring tests in X and Y.
 */
public final class PointInArea {
    private PointInArea() {
    }

    /**
     * Tells if a point lies inside the ring of a part (taken as closed, arcs cut into chords), by
     * the even-odd crossing rule.
     */
    public static boolean isPointInsidePart(SPart part, double x, double y) {
        if (part.isEmpty()) return false;
        boolean inside = false;
        LineSegment[] segments = LineSegmentIterator.getPartSegments(part);
        for (LineSegment s : segments) {
            inside ^= crosses(s.getPoint0().getX(), s.getPoint0().getY(), s.getPoint1().getX(), s.getPoint1().getY(), x, y);
        }
        if (!part.isClosed() && segments.length > 0) {
            // An open part is closed implicitly from its end back to its start.
            LineSegment last = segments[segments.length - 1], first = segments[0];
            inside ^= crosses(last.getPoint1().getX(), last.getPoint1().getY(), first.getPoint0().getX(), first.getPoint0().getY(), x, y);
        }
        return inside;
    }

    private static boolean crosses(double x0, double y0, double x1, double y1, double x, double y) {
        if ((y0 > y) == (y1 > y)) return false;
        return x < x0 + (y - y0) * (x1 - x0) / (y1 - y0);
    }
}
