package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the area enclosing a point from a network of lines: the smallest ring of line pieces
 * (the lines cut at their crossings) around the point.
 */
public final class AreaFromPoint {

    /** Start size of the search window, as a fraction of the size of the tables. */
    private static final double START_FRACTION = 0.01;

    private AreaFromPoint() {
    }

    /**
     * Build the ring around a point from the lines (and area outlines) of tables.
     *
     * @param tables the tables holding the lines
     * @param point  the point
     * @return the closed ring around the point, or null when no ring of the lines encloses it
     */
    public static SPart createArea(Model[] tables, OPoint2D point) {
        /* Bounds of all tables. */
        SpatialBounds all = new SpatialBounds();
        for (Model table : tables) {
            if (table != null && table.getObjectCount() > 0) {
                all.add(table.getBounds());
            }
        }
        if (!all.isValid()) {
            return null;
        }
        double size = Math.max(all.getSizeX(), all.getSizeY());
        if (size <= 0) {
            return null;
        }

        /* Grow a window around the point until the ring found lies inside it. */
        double half = Math.max(size * START_FRACTION, 1e-9);
        while (true) {
            SpatialBounds window = SpatialBounds.fromXY(point.getX() - half, point.getY() - half,
                    point.getX() + half, point.getY() + half);
            boolean coversAll = window.getMinX() <= all.getMinX() && window.getMinY() <= all.getMinY()
                    && window.getMaxX() >= all.getMaxX() && window.getMaxY() >= all.getMaxY();
            List<double[]> ring = findRing(collectSegments(tables, window), point, size * 1e-9);
            if (ring != null && (coversAll || inside(ring, window))) {
                Coordinate[] coordinates = new Coordinate[ring.size()];
                for (int i = 0; i < coordinates.length; i++) {
                    coordinates[i] = CoordinateModel.CM_2D.createXY(ring.get(i)[0], ring.get(i)[1]);
                }
                return SPart.fromCoordinates(coordinates, true);
            }
            if (coversAll) {
                return null;
            }
            half *= 2;
        }
    }

    /** Return true if every vertex of a ring lies strictly inside a window. */
    private static boolean inside(List<double[]> ring, SpatialBounds window) {
        for (double[] p : ring) {
            if (p[0] <= window.getMinX() || p[0] >= window.getMaxX() || p[1] <= window.getMinY() || p[1] >= window.getMaxY()) {
                return false;
            }
        }
        return true;
    }

    /** Collect the line segments of the tables that overlap a window, as {x0, y0, x1, y1}. */
    private static List<double[]> collectSegments(Model[] tables, SpatialBounds window) {
        List<double[]> segments = new ArrayList<double[]>();
        for (Model table : tables) {
            if (table == null) {
                continue;
            }
            for (int i = 0; i < table.getObjectCount(); i++) {
                SpatialInformationObject object = table.getObject(i);
                SpatialObject spatial = object.getSpatialObject();
                if (!(spatial instanceof SpatialPath) || !spatial.hasBoundingBoxOverlap(window)) {
                    continue;
                }
                for (LineSegment s : LineSegmentIterator.getPathSegments(spatial.getPath())) {
                    Coordinate a = s.getPoint0();
                    Coordinate b = s.getPoint1();
                    if (Math.max(a.getX(), b.getX()) < window.getMinX() || Math.min(a.getX(), b.getX()) > window.getMaxX()
                            || Math.max(a.getY(), b.getY()) < window.getMinY() || Math.min(a.getY(), b.getY()) > window.getMaxY()) {
                        continue;
                    }
                    if (a.getX() != b.getX() || a.getY() != b.getY()) {
                        segments.add(new double[] {a.getX(), a.getY(), b.getX(), b.getY()});
                    }
                }
            }
        }
        return segments;
    }

    /**
     * Cut the segments at their crossings, build the graph of the pieces and walk the faces hit
     * by a ray from the point to the east, nearest first.
     *
     * @return the ring of the smallest face enclosing the point, or null
     */
    static List<double[]> findRing(List<double[]> segments, OPoint2D point, double tolerance) {
        /* Parameters where each segment is cut. */
        int n = segments.size();
        List<List<Double>> cuts = new ArrayList<List<Double>>(n);
        for (int i = 0; i < n; i++) {
            List<Double> list = new ArrayList<Double>();
            list.add(0.0);
            list.add(1.0);
            cuts.add(list);
        }
        for (int i = 0; i < n; i++) {
            double[] s = segments.get(i);
            for (int j = i + 1; j < n; j++) {
                double[] t = segments.get(j);
                double dxs = s[2] - s[0], dys = s[3] - s[1], dxt = t[2] - t[0], dyt = t[3] - t[1];
                double den = dxs * dyt - dys * dxt;
                if (den == 0) {
                    continue;
                }
                double qx = t[0] - s[0], qy = t[1] - s[1];
                double u = (qx * dyt - qy * dxt) / den;
                double v = (qx * dys - qy * dxs) / den;
                if (u >= 0 && u <= 1 && v >= 0 && v <= 1) {
                    cuts.get(i).add(u);
                    cuts.get(j).add(v);
                }
            }
        }

        /* Graph of the pieces, vertices merged within the tolerance. */
        Map<String, double[]> vertices = new HashMap<String, double[]>();
        Map<String, List<String>> neighbours = new HashMap<String, List<String>>();
        double grid = tolerance > 0 ? tolerance : 1e-12;
        for (int i = 0; i < n; i++) {
            double[] s = segments.get(i);
            List<Double> list = cuts.get(i);
            Collections.sort(list);
            String previous = null;
            for (double u : list) {
                double x = s[0] + u * (s[2] - s[0]);
                double y = s[1] + u * (s[3] - s[1]);
                String key = Math.round(x / grid) + ":" + Math.round(y / grid);
                if (!vertices.containsKey(key)) {
                    vertices.put(key, new double[] {x, y});
                    neighbours.put(key, new ArrayList<String>());
                }
                if (previous != null && !previous.equals(key) && !neighbours.get(previous).contains(key)) {
                    neighbours.get(previous).add(key);
                    neighbours.get(key).add(previous);
                }
                previous = key;
            }
        }

        /* Edges crossed by the ray, nearest first. */
        final double px = point.getX(), py = point.getY();
        List<Object[]> hits = new ArrayList<Object[]>();
        for (Map.Entry<String, List<String>> entry : neighbours.entrySet()) {
            double[] a = vertices.get(entry.getKey());
            for (String other : entry.getValue()) {
                double[] b = vertices.get(other);
                /* Each edge once, upwards: half-open in y so a vertex on the ray counts once. */
                if (!(a[1] <= py && b[1] > py)) {
                    continue;
                }
                double x = a[0] + (py - a[1]) / (b[1] - a[1]) * (b[0] - a[0]);
                if (x > px) {
                    hits.add(new Object[] {x, entry.getKey(), other});
                }
            }
        }
        hits.sort((h1, h2) -> Double.compare((Double) h1[0], (Double) h2[0]));

        /* Walk the face on the left of each crossed edge (the point's side). */
        for (Object[] hit : hits) {
            List<double[]> ring = walkFace(vertices, neighbours, (String) hit[1], (String) hit[2]);
            if (ring != null && signedArea(ring) > 0 && contains(ring, px, py)) {
                return ring;
            }
        }
        return null;
    }

    /** Walk a face keeping it on the left, turning to the first edge clockwise at each vertex. */
    private static List<double[]> walkFace(Map<String, double[]> vertices, Map<String, List<String>> neighbours,
            String start, String next) {
        List<String> keys = new ArrayList<String>();
        String from = start;
        String to = next;
        int limit = 4 * vertices.size() + 4;
        do {
            keys.add(from);
            double[] v = vertices.get(to);
            double[] u = vertices.get(from);
            double back = Math.atan2(u[1] - v[1], u[0] - v[0]);
            String best = null;
            double bestTurn = Double.MAX_VALUE;
            for (String w : neighbours.get(to)) {
                double[] p = vertices.get(w);
                double turn = back - Math.atan2(p[1] - v[1], p[0] - v[0]);
                while (turn <= 0) {
                    turn += 2 * Math.PI;
                }
                if (turn < bestTurn) {
                    bestTurn = turn;
                    best = w;
                }
            }
            from = to;
            to = best;
            if (--limit < 0) {
                return null;
            }
        } while (!(from.equals(start) && to.equals(next)));

        /* Drop spikes left by dangling lines (a-b-a). */
        boolean changed = true;
        while (changed && keys.size() > 2) {
            changed = false;
            for (int i = 0; i < keys.size() && keys.size() > 2; i++) {
                String prev = keys.get((i - 1 + keys.size()) % keys.size());
                String following = keys.get((i + 1) % keys.size());
                if (prev.equals(following)) {
                    keys.remove(i);
                    keys.remove(i % keys.size());
                    changed = true;
                    break;
                }
            }
        }
        List<double[]> ring = new ArrayList<double[]>(keys.size());
        for (String key : keys) {
            ring.add(vertices.get(key));
        }

        /* Drop vertices where the ring runs straight on (where another line only touches it). */
        for (int i = 0; i < ring.size() && ring.size() > 3;) {
            double[] a = ring.get((i - 1 + ring.size()) % ring.size());
            double[] v = ring.get(i);
            double[] b = ring.get((i + 1) % ring.size());
            double cross = (v[0] - a[0]) * (b[1] - v[1]) - (v[1] - a[1]) * (b[0] - v[0]);
            double dot = (v[0] - a[0]) * (b[0] - v[0]) + (v[1] - a[1]) * (b[1] - v[1]);
            double scale = Math.hypot(v[0] - a[0], v[1] - a[1]) * Math.hypot(b[0] - v[0], b[1] - v[1]);
            if (dot > 0 && Math.abs(cross) <= 1e-12 * scale) {
                ring.remove(i);
            } else {
                i++;
            }
        }
        return ring.size() < 3 ? null : ring;
    }

    /** Signed area of a ring: positive when counterclockwise. */
    private static double signedArea(List<double[]> ring) {
        double sum = 0;
        for (int i = 0; i < ring.size(); i++) {
            double[] a = ring.get(i);
            double[] b = ring.get((i + 1) % ring.size());
            sum += a[0] * b[1] - b[0] * a[1];
        }
        return sum / 2;
    }

    /** Even-odd test of a point in a ring. */
    private static boolean contains(List<double[]> ring, double x, double y) {
        boolean in = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            double[] a = ring.get(i);
            double[] b = ring.get(j);
            if ((a[1] > y) != (b[1] > y) && x < (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]) + a[0]) {
                in = !in;
            }
        }
        return in;
    }
}
