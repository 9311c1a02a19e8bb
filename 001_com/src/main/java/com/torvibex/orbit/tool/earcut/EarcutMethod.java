/*
 * Cuts polygon areas into triangles in X and Y. NestedArea.create nests the rings of the path;
 * each child of the root is taken as an outer ring, and that child's own children as its holes.
 * The outer ring is made counterclockwise and each hole clockwise. Each hole is spliced into the
 * outer ring's point list through a bridge to the nearest vertex it can see, so that one list
 * describes the whole polygon. clip then removes ears from that list and appends each one as a
 * closed three-point SPart to the shared result list.
 */
package com.torvibex.orbit.tool.earcut;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.tool.spatial.area.NestedArea;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Cuts areas into triangles by ear clipping in X and Y; holes are joined to their outer ring by a
 * bridge to a visible vertex first.
 */
public final class EarcutMethod {
    private EarcutMethod() {
    }

    /**
     * Cuts the polygons of a path (outer rings and holes) into closed triangle parts, keeping the
     * coordinates of the rings.
     */
    public static ArrayList<SPart> triangulatePolygon(SPath path) {
        ArrayList<SPart> triangles = new ArrayList<>();
        NestedArea area = NestedArea.create(path);
        // A path that gives no nested area yields an empty list rather than null.
        if (area == null) return triangles;
        for (int i = 0; i < area.getChildCount(); i++) {
            NestedArea polygon = area.getChild(i);
            ArrayList<Coordinate> ring = ring(polygon.getPart(), true);
            // Holes are bridged one at a time into the same list, so later holes test their
            // bridges against the edges and bridges already added.
            for (int j = 0; j < polygon.getChildCount(); j++) bridge(ring, ring(polygon.getChild(j).getPart(), false));
            clip(ring, triangles);
        }
        return triangles;
    }

    /** Gets the points of a ring without the closing repeat, counterclockwise or clockwise. */
    private static ArrayList<Coordinate> ring(SPart part, boolean counterClockwise) {
        ArrayList<Coordinate> points = new ArrayList<>(Arrays.asList(LineSegmentIterator.getPartPoints(part)));
        // Dropping the closing repeat leaves each vertex once; area, visible and clip close the
        // ring themselves with a modulo index.
        if (points.size() > 1 && points.get(0).isEqual2D(points.get(points.size() - 1))) points.remove(points.size() - 1);
        // A positive shoelace area means counterclockwise with X right and Y up, so the list is
        // reversed only when its winding differs from the requested one.
        if ((area(points) > 0) != counterClockwise) java.util.Collections.reverse(points);
        return points;
    }

    /**
     * Shoelace formula: for (0,0),(1,0),(1,1),(0,1) the terms are 0, 1, 1 and 0, so the sum is 2
     * and the area is +1, which is counterclockwise.
     */
    private static double area(ArrayList<Coordinate> p) {
        double sum = 0;
        for (int i = 0, n = p.size(); i < n; i++) {
            Coordinate a = p.get(i), b = p.get((i + 1) % n);
            sum += a.getX() * b.getY() - b.getX() * a.getY();
        }
        return sum / 2;
    }

    /** Joins a clockwise hole into a counterclockwise ring through its rightmost vertex. */
    private static void bridge(ArrayList<Coordinate> ring, ArrayList<Coordinate> hole) {
        if (hole.size() < 3) return;
        int h = 0;
        // Takes the hole vertex with the largest X; on a tie the first one found is kept.
        for (int i = 1; i < hole.size(); i++) if (hole.get(i).getX() > hole.get(h).getX()) h = i;
        Coordinate hp = hole.get(h);
        int best = -1;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < ring.size(); i++) {
            Coordinate rp = ring.get(i);
            double d = Math.hypot(rp.getX() - hp.getX(), rp.getY() - hp.getY());
            // Keeps the nearest ring vertex whose straight link to the hole vertex crosses no edge
            // of the ring or the hole.
            if (d < bestDistance && visible(ring, hole, hp, rp)) {
                bestDistance = d;
                best = i;
            }
        }
        // When no ring vertex is visible, the hole is not joined and is not cut out of the
        // triangles.
        if (best < 0) return;
        ArrayList<Coordinate> joined = new ArrayList<>();
        // Splice: ring[0..best], then the hole from h once around and back to h, then
        // ring[best..]. For example, a 4-point ring with best=1 and a 3-point hole with h=2 gives
        // r0 r1 h2 h0 h1 h2 r1 r2 r3, which is 9 points, with the bridge walked in both
        // directions.
        for (int i = 0; i <= best; i++) joined.add(ring.get(i));
        for (int i = 0; i <= hole.size(); i++) joined.add(hole.get((h + i) % hole.size()));
        for (int i = best; i < ring.size(); i++) joined.add(ring.get(i));
        ring.clear();
        ring.addAll(joined);
    }

    private static boolean visible(ArrayList<Coordinate> ring, ArrayList<Coordinate> hole, Coordinate a, Coordinate b) {
        for (ArrayList<Coordinate> r : Arrays.asList(ring, hole)) {
            for (int i = 0, n = r.size(); i < n; i++) {
                Coordinate c = r.get(i), d = r.get((i + 1) % n);
                // Edges that touch either end of the link are skipped by reference equality,
                // because they meet the link at its endpoint.
                if (c == a || c == b || d == a || d == b) continue;
                if (java.awt.geom.Line2D.linesIntersect(a.getX(), a.getY(), b.getX(), b.getY(), c.getX(), c.getY(), d.getX(), d.getY())) return false;
            }
        }
        return true;
    }

    /**
     * Twice the signed area of a, b, c; it is positive when c lies to the left of a→b, which is a
     * counterclockwise turn.
     */
    private static double cross(Coordinate a, Coordinate b, Coordinate c) {
        return (b.getX() - a.getX()) * (c.getY() - a.getY()) - (b.getY() - a.getY()) * (c.getX() - a.getX());
    }

    private static boolean inside(Coordinate p, Coordinate a, Coordinate b, Coordinate c) {
        // The test assumes a counterclockwise triangle and counts points on an edge as inside, so
        // such a point also blocks the ear.
        return cross(a, b, p) >= 0 && cross(b, c, p) >= 0 && cross(c, a, p) >= 0;
    }

    /** Clips ears off a counterclockwise ring. */
    private static void clip(ArrayList<Coordinate> ring, ArrayList<SPart> triangles) {
        ArrayList<Coordinate> p = new ArrayList<>(ring);
        int guard = 0;
        // Each pass removes exactly one vertex, either an ear or p[0], so the loop ends once three
        // vertices are left.
        while (p.size() > 3 && guard < p.size() * p.size() + 10) {
            guard++;
            boolean clipped = false;
            for (int i = 0, n = p.size(); i < n; i++) {
                Coordinate a = p.get((i + n - 1) % n), b = p.get(i), c = p.get((i + 1) % n);
                // Reflex or collinear corners (cross <= 0) can never be ears in a counterclockwise
                // ring.
                if (cross(a, b, c) <= 0) continue;
                boolean ear = true;
                for (Coordinate q : p) {
                    // Bridges repeat coordinates, so copies of the corners that are equal in 2D
                    // are ignored as well as the corners themselves.
                    if (q == a || q == b || q == c || q.isEqual2D(a) || q.isEqual2D(b) || q.isEqual2D(c)) continue;
                    if (inside(q, a, b, c)) {
                        ear = false;
                        break;
                    }
                }
                if (!ear) continue;
                triangles.add(SPart.fromCoordinates(new Coordinate[]{a, b, c}, true));
                p.remove(i);
                clipped = true;
                break;
            }
            if (!clipped) {
                // Degenerate remainder (collinear points): drop a flat vertex to go on.
                p.remove(0);
            }
        }
        // The last three points are emitted only if they still turn counterclockwise; a flat
        // remainder adds no triangle.
        if (p.size() == 3 && cross(p.get(0), p.get(1), p.get(2)) > 0) {
            triangles.add(SPart.fromCoordinates(new Coordinate[]{p.get(0), p.get(1), p.get(2)}, true));
        }
    }
}
