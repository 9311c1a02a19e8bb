package com.torvibex.orbit.core.spath.segment;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.Segment;
import com.torvibex.orbit.core.spath.SegmentIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the straight segments of a path: lines as they are, arcs cut into chords, and the
 * closing line back to the start of a closed part.
 */
public final class LineSegmentIterator implements Iterator<LineSegment> {
    /** Largest angle of an arc chord when no tolerance is given, in radians (5 degrees). */
    private static final double DEFAULT_STEP = Math.toRadians(5.0);

    private final SegmentIterator segments;
    private final double tolerance;
    private final ArrayDeque<LineSegment> pending = new ArrayDeque<>();
    private Coordinate start;
    private Coordinate current;

    /**
     * Creates the iterator.
     *
     * @param tolerance largest distance between an arc and its chords, 0 or less for chords of 5 degrees
     */
    public LineSegmentIterator(SegmentIterator segments, double tolerance) {
        this.segments = segments;
        this.tolerance = tolerance;
    }

    /** Creates an iterator over a whole path. */
    public static LineSegmentIterator fromPath(SPath path, double tolerance) {
        return new LineSegmentIterator(path.getSegmentIterator(), tolerance);
    }

    /** Creates an iterator over a part. */
    public static LineSegmentIterator fromPart(SPart part, double tolerance) {
        return new LineSegmentIterator(part.getParametricSegmentIterator(), tolerance);
    }

    /** Lists the straight segments of a path. */
    public static LineSegment[] getPathSegments(SPath path) {
        return list(fromPath(path, 0.0));
    }

    /** Lists the straight segments of a part. */
    public static LineSegment[] getPartSegments(SPart part) {
        return list(fromPart(part, 0.0));
    }

    /**
     * Lists the points of a part with arcs cut into chords: the start, then the end of each
     * straight segment (so a closed part ends with its start again).
     */
    public static Coordinate[] getPartPoints(SPart part) {
        LineSegment[] segments = getPartSegments(part);
        if (segments.length == 0) {
            return part.isEmpty() ? new Coordinate[0] : new Coordinate[]{part.getStartCoordinate()};
        }
        Coordinate[] points = new Coordinate[segments.length + 1];
        points[0] = segments[0].getPoint0();
        for (int i = 0; i < segments.length; i++) points[i + 1] = segments[i].getPoint1();
        return points;
    }

    private static LineSegment[] list(LineSegmentIterator iterator) {
        ArrayList<LineSegment> list = new ArrayList<>();
        while (iterator.hasNext()) list.add(iterator.next());
        return list.toArray(new LineSegment[0]);
    }

    @Override
    public boolean hasNext() {
        while (pending.isEmpty() && segments.hasNext()) {
            Segment segment = segments.next();
            switch (segment.getType()) {
                case Segment.TYPE_MOVE:
                    start = current = segment.getCoordinate(0);
                    break;
                case Segment.TYPE_LINE:
                    pending.add(new LineSegment(current, segment.getCoordinate(0)));
                    current = segment.getCoordinate(0);
                    break;
                case Segment.TYPE_ARC:
                    addArc(current, segment.getCoordinate(0), segment.getCoordinate(1));
                    current = segment.getCoordinate(1);
                    break;
                case Segment.TYPE_QUAD:
                    addQuad(current, segment.getCoordinate(0), segment.getCoordinate(1));
                    current = segment.getCoordinate(1);
                    break;
                default:
                    if (current != null && start != null && !current.isEqual3D(start)) {
                        pending.add(new LineSegment(current, start));
                    }
                    current = start;
                    break;
            }
        }
        return !pending.isEmpty();
    }

    @Override
    public LineSegment next() {
        if (!hasNext()) throw new NoSuchElementException("LineSegmentIterator : No more segments");
        return pending.poll();
    }

    /** Cuts the circular arc from p0 through p1 to p2 (in X and Y) into chords; Z and M vary along the angle. */
    private void addArc(Coordinate p0, Coordinate p1, Coordinate p2) {
        double ax = p0.getX(), ay = p0.getY(), bx = p1.getX(), by = p1.getY(), cx = p2.getX(), cy = p2.getY();
        double d = 2 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));
        // An arc back to its start is a full circle, its middle point opposite the start.
        boolean full = ax == cx && ay == cy && (ax != bx || ay != by);
        if (!full && Math.abs(d) < 1.0e-12 * Math.max(1.0, Math.abs(ax) + Math.abs(bx) + Math.abs(cx) + Math.abs(ay) + Math.abs(by) + Math.abs(cy))) {
            // Collinear points: the arc is a straight line.
            pending.add(new LineSegment(p0, p2));
            return;
        }
        double a2 = ax * ax + ay * ay, b2 = bx * bx + by * by, c2 = cx * cx + cy * cy;
        double ux = full ? (ax + bx) / 2 : (a2 * (by - cy) + b2 * (cy - ay) + c2 * (ay - by)) / d;
        double uy = full ? (ay + by) / 2 : (a2 * (cx - bx) + b2 * (ax - cx) + c2 * (bx - ax)) / d;
        double r = Math.hypot(ax - ux, ay - uy);
        double t0 = Math.atan2(ay - uy, ax - ux);
        double t1 = Math.atan2(by - uy, bx - ux);
        double t2 = Math.atan2(cy - uy, cx - ux);
        // The sweep goes from t0 to t2 in the direction that passes t1.
        double sweep = full ? 2 * Math.PI : normalize(t2 - t0);
        if (!full && normalize(t1 - t0) > sweep) sweep -= 2 * Math.PI;
        double step = DEFAULT_STEP;
        if (tolerance > 0 && tolerance < r) step = Math.min(step, 2 * Math.acos(1 - tolerance / r));
        int n = Math.max(1, (int) Math.ceil(Math.abs(sweep) / step));
        Coordinate previous = p0;
        for (int i = 1; i <= n; i++) {
            Coordinate next;
            if (i == n) {
                next = p2;
            } else {
                double f = (double) i / n;
                double angle = t0 + sweep * f;
                next = p0.copy();
                next.setX(ux + r * Math.cos(angle));
                next.setY(uy + r * Math.sin(angle));
                next.setZ(p0.getZ() + f * (p2.getZ() - p0.getZ()));
                next.setM(p0.getM() + f * (p2.getM() - p0.getM()));
            }
            pending.add(new LineSegment(previous, next));
            previous = next;
        }
    }

    /** Cuts the quadratic curve from p0 with control p1 to p2 into chords. */
    private void addQuad(Coordinate p0, Coordinate p1, Coordinate p2) {
        // The chord error of a quadratic curve is at most a quarter of the control point's
        // distance from the base line, divided by the square of the number of chords.
        double d = Math.abs((p2.getX() - p0.getX()) * (p1.getY() - p0.getY()) - (p2.getY() - p0.getY()) * (p1.getX() - p0.getX()))
                / Math.max(1.0e-300, Math.hypot(p2.getX() - p0.getX(), p2.getY() - p0.getY()));
        double tol = tolerance > 0 ? tolerance : Math.max(d * 0.01, 1.0e-9);
        int n = Math.max(1, Math.min(1000, (int) Math.ceil(Math.sqrt(d / (4 * tol)))));
        Coordinate previous = p0;
        for (int i = 1; i <= n; i++) {
            Coordinate next;
            if (i == n) {
                next = p2;
            } else {
                double t = (double) i / n, u = 1 - t;
                next = p0.copy();
                next.setX(u * u * p0.getX() + 2 * u * t * p1.getX() + t * t * p2.getX());
                next.setY(u * u * p0.getY() + 2 * u * t * p1.getY() + t * t * p2.getY());
                next.setZ(u * u * p0.getZ() + 2 * u * t * p1.getZ() + t * t * p2.getZ());
                next.setM(p0.getM() + t * (p2.getM() - p0.getM()));
            }
            pending.add(new LineSegment(previous, next));
            previous = next;
        }
    }

    private static double normalize(double angle) {
        double a = angle % (2 * Math.PI);
        return a < 0 ? a + 2 * Math.PI : a;
    }
}
