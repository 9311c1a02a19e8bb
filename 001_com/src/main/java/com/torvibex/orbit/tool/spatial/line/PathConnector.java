package com.torvibex.orbit.tool.spatial.line;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Connects line parts whose ends meet into longer lines.
 */
public final class PathConnector {
    private PathConnector() {
    }

    /**
     * Chains the parts of paths: a part whose end lies within the tolerance (in X and Y) of an end
     * of another is joined to it, turned when needed. Arcs are cut into chords.
     *
     * @return a path of the connected lines, or null when the paths have no part
     */
    public static SPath connect(SPath[] paths, double tolerance) {
        ArrayList<ArrayList<Coordinate>> lines = new ArrayList<>();
        SPath first = null;
        for (SPath path : paths) {
            if (first == null) first = path;
            for (SPart part : path.listParts()) {
                Coordinate[] points = LineSegmentIterator.getPartPoints(part);
                if (points.length > 0) lines.add(new ArrayList<>(Arrays.asList(points)));
            }
        }
        if (lines.isEmpty()) return null;
        boolean joined = true;
        while (joined) {
            joined = false;
            for (int i = 0; i < lines.size() && !joined; i++) {
                for (int j = 0; j < lines.size() && !joined; j++) {
                    if (i == j) continue;
                    ArrayList<Coordinate> a = lines.get(i), b = lines.get(j);
                    if (near(a.get(a.size() - 1), b.get(0), tolerance)) {
                        // a ... then b
                    } else if (near(a.get(a.size() - 1), b.get(b.size() - 1), tolerance)) {
                        Collections.reverse(b);
                    } else if (near(a.get(0), b.get(b.size() - 1), tolerance)) {
                        Collections.reverse(a);
                        Collections.reverse(b);
                    } else if (near(a.get(0), b.get(0), tolerance)) {
                        Collections.reverse(a);
                    } else {
                        continue;
                    }
                    a.addAll(b.subList(1, b.size()));
                    lines.remove(j);
                    joined = true;
                }
            }
        }
        SPath result = new SPath(first.getCoordinateModel());
        for (ArrayList<Coordinate> line : lines) result.addPart(SPart.fromCoordinates(line.toArray(new Coordinate[0]), false));
        return result;
    }

    private static boolean near(Coordinate a, Coordinate b, double tolerance) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY()) <= tolerance;
    }
}
