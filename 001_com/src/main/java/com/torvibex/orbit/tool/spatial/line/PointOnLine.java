package com.torvibex.orbit.tool.spatial.line;

import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;

import java.util.ArrayList;

/**
 * Points at a fraction of the length of lines, in X and Y.
 */
public final class PointOnLine {
    private PointOnLine() {
    }

    /** Gets the part with the largest length in X and Y, or null for a path without part. */
    public static SPart getLongestPart(SPath path) {
        SPart longest = null;
        double max = -1;
        for (SPart part : path.listParts()) {
            double length = part.calculateLength();
            if (length > max) {
                max = length;
                longest = part;
            }
        }
        return longest;
    }

    /** Gets the point at a fraction (0 to 1) of the length of a part, or null for a part without length. */
    public static OPoint2D getPointOnPart(SPart part, double fraction) {
        OLine2D line = getAngleOfLine(part, fraction);
        return line == null ? null : line.getPoint0();
    }

    /** Gets the point at a fraction (0 to 1) of the length of all parts of a path taken in turn, or null. */
    public static OPoint2D getPointOnPath(SPath path, double fraction) {
        ArrayList<LineSegment> segments = new ArrayList<>();
        for (LineSegment s : LineSegmentIterator.getPathSegments(path)) segments.add(s);
        OLine2D line = locate(segments.toArray(new LineSegment[0]), fraction);
        return line == null ? null : line.getPoint0();
    }

    /**
     * Gets the line from the point at a fraction (0 to 1) of the length of a part to the end of the
     * segment holding it, whose angle is that of the part there; null for a part without length.
     */
    public static OLine2D getAngleOfLine(SPart part, double fraction) {
        return locate(LineSegmentIterator.getPartSegments(part), fraction);
    }

    private static OLine2D locate(LineSegment[] segments, double fraction) {
        double total = 0;
        for (LineSegment s : segments) total += s.getLength2D();
        if (total <= 0) return null;
        double target = Math.max(0, Math.min(1, fraction)) * total;
        LineSegment last = null;
        for (LineSegment s : segments) {
            double length = s.getLength2D();
            if (length == 0) continue;
            last = s;
            if (target <= length) {
                OLine2D line = OLine2D.fromCoordinates(s.getPoint0(), s.getPoint1());
                return new OLine2D(line.getPoint(target / length), line.getPoint1(), false);
            }
            target -= length;
        }
        OLine2D line = OLine2D.fromCoordinates(last.getPoint0(), last.getPoint1());
        return new OLine2D(line.getPoint1(), line.getPoint1().add(line.getDifference()), false);
    }
}
