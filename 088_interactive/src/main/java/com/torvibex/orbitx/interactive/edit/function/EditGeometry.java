package com.torvibex.orbitx.interactive.edit.function;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The geometry work of the edit functions on the vertices of objects: parts as vertex lists,
 * area operations (through Java2D), joining, offsetting, simplifying and squaring.
 */
public final class EditGeometry {

    private EditGeometry() {
    }

    /**
     * One part of a geometry as a list of vertices (arcs cut into lines): a line part, a ring
     * (closed, the start not repeated at the end) or a point.
     */
    public static final class Part {
        /** The vertices. */
        public final ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
        /** True for a ring. */
        public boolean closed;

        /** @param closed true for a ring */
        public Part(boolean closed) {
            this.closed = closed;
        }

        /** @return a copy with the same vertex objects */
        public Part copy() {
            Part copy = new Part(closed);
            copy.coordinates.addAll(coordinates);
            return copy;
        }

        /** @return the number of segments (the closing one of a ring included) */
        public int getSegmentCount() {
            int n = coordinates.size();
            return closed ? (n > 2 ? n : 0) : Math.max(0, n - 1);
        }

        /** @return the start of a segment */
        public Coordinate segmentStart(int index) {
            return coordinates.get(index);
        }

        /** @return the end of a segment */
        public Coordinate segmentEnd(int index) {
            return coordinates.get((index + 1) % coordinates.size());
        }
    }

    /** @return the parts of a geometry (each coordinate of a point object is a part) */
    public static List<Part> partsOf(SpatialObject geometry) {
        List<Part> parts = new ArrayList<Part>();
        if (geometry instanceof SpatialPoint) {
            for (Coordinate c : geometry.listCoordinates()) {
                Part part = new Part(false);
                part.coordinates.add(c);
                parts.add(part);
            }
            return parts;
        }
        SPath path = geometry.getPath();
        for (int i = 0; i < path.getPartCount(); i++) {
            SPart line = path.getPart(i).toLinePart(0);
            Part part = new Part(line.isClosed() || geometry instanceof SpatialArea);
            for (Coordinate c : line.listCoordinates()) {
                part.coordinates.add(c);
            }
            int n = part.coordinates.size();
            if (part.closed && n > 1 && part.coordinates.get(0).isEqual2D(part.coordinates.get(n - 1))) {
                part.coordinates.remove(n - 1);
            }
            parts.add(part);
        }
        return parts;
    }

    /**
     * Build a geometry of the kind of another from parts. Parts too small for the kind (a ring
     * under 3 vertices, a line under 2) are left out.
     *
     * @return the geometry, or null when no part is left
     */
    public static SpatialObject build(SpatialObject like, CoordinateModel coordinateModel, List<Part> parts) {
        if (like instanceof SpatialPoint) {
            List<Coordinate> points = new ArrayList<Coordinate>();
            for (Part part : parts) {
                points.addAll(part.coordinates);
            }
            return points.isEmpty() ? null : new SpatialPoint(coordinateModel, points.toArray(new Coordinate[0]));
        }
        boolean area = like instanceof SpatialArea;
        SPath path = new SPath(coordinateModel);
        for (Part part : parts) {
            boolean ring = area || part.closed;
            if (part.coordinates.size() < (ring ? 3 : 2)) {
                continue;
            }
            SPart spart = SPart.fromCoordinates(part.coordinates.toArray(new Coordinate[0]), ring);
            spart.changeCoordinateModel(coordinateModel);
            path.addPart(spart);
        }
        if (path.getPartCount() == 0) {
            return null;
        }
        return area ? new SpatialArea(path) : new SpatialLine(path);
    }

    /**
     * @param modelGeometry the geometry of a model: {@link com.torvibex.orbit.core.model.definition.ModelDefinition#POINT},
     *                      LINE or AREA
     * @return an empty geometry of that kind, to pass as the kind to {@link #build}
     */
    public static SpatialObject kindOf(int modelGeometry) {
        switch (modelGeometry) {
            case 0:
                return new SpatialPoint(CoordinateModel.CM_2D, new Coordinate[0]);
            case 2:
                return new SpatialArea(new SPath(CoordinateModel.CM_2D));
            default:
                return new SpatialLine(new SPath(CoordinateModel.CM_2D));
        }
    }

    /** @return a geometry of the kind of another, with a new path */
    public static SpatialObject withPath(SpatialObject like, SPath path) {
        if (like instanceof SpatialArea) {
            return new SpatialArea(path);
        }
        if (like instanceof SpatialPoint) {
            return new SpatialPoint(path.getCoordinateModel(), path.listCoordinates());
        }
        return new SpatialLine(path);
    }

    // ----- Areas -----

    /** @return the rings of parts as a Java2D area (even-odd: inner rings are holes) */
    public static Area toArea(List<Part> rings) {
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        for (Part ring : rings) {
            if (ring.coordinates.size() < 3) {
                continue;
            }
            path.moveTo(ring.coordinates.get(0).getX(), ring.coordinates.get(0).getY());
            for (int i = 1; i < ring.coordinates.size(); i++) {
                path.lineTo(ring.coordinates.get(i).getX(), ring.coordinates.get(i).getY());
            }
            path.closePath();
        }
        return new Area(path);
    }

    /**
     * @param area the area
     * @param like a coordinate giving the model and Z of the vertices
     * @return the rings of a Java2D area
     */
    public static List<Part> fromArea(Area area, Coordinate like) {
        List<Part> rings = new ArrayList<Part>();
        Part ring = null;
        double[] c = new double[6];
        for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                ring = new Part(true);
                rings.add(ring);
            }
            if ((type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) && ring != null) {
                Coordinate v = like.copy();
                v.setX(c[0]);
                v.setY(c[1]);
                int n = ring.coordinates.size();
                if (n == 0 || !ring.coordinates.get(n - 1).isEqual2D(v)) {
                    ring.coordinates.add(v);
                }
            }
        }
        List<Part> result = new ArrayList<Part>();
        for (Part r : rings) {
            int n = r.coordinates.size();
            if (n > 1 && r.coordinates.get(0).isEqual2D(r.coordinates.get(n - 1))) {
                r.coordinates.remove(n - 1);
            }
            if (r.coordinates.size() >= 3) {
                result.add(r);
            }
        }
        return result;
    }

    /** @return the signed area of a ring, positive when counterclockwise */
    public static double signedArea(Part ring) {
        double sum = 0;
        int n = ring.coordinates.size();
        for (int i = 0; i < n; i++) {
            Coordinate a = ring.coordinates.get(i);
            Coordinate b = ring.coordinates.get((i + 1) % n);
            sum += a.getX() * b.getY() - b.getX() * a.getY();
        }
        return sum / 2;
    }

    /** @return true if a position lies inside a ring */
    public static boolean contains(Part ring, double x, double y) {
        boolean in = false;
        int n = ring.coordinates.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            Coordinate a = ring.coordinates.get(i);
            Coordinate b = ring.coordinates.get(j);
            if ((a.getY() > y) != (b.getY() > y)
                    && x < (b.getX() - a.getX()) * (y - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
                in = !in;
            }
        }
        return in;
    }

    /**
     * Group rings into polygons: each outer ring with the rings inside it (its holes). A ring
     * inside an even number of others is an outer ring.
     *
     * @return the polygons, each a list of rings starting with the outer one
     */
    public static List<List<Part>> groupRings(List<Part> rings) {
        int n = rings.size();
        int[] depth = new int[n];
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = -1;
            Coordinate probe = rings.get(i).coordinates.get(0);
            double parentArea = Double.MAX_VALUE;
            for (int j = 0; j < n; j++) {
                if (i != j && contains(rings.get(j), probe.getX(), probe.getY())) {
                    depth[i]++;
                    double a = Math.abs(signedArea(rings.get(j)));
                    if (a < parentArea) {
                        parentArea = a;
                        parent[i] = j;
                    }
                }
            }
        }
        List<List<Part>> polygons = new ArrayList<List<Part>>();
        int[] polygonOf = new int[n];
        for (int i = 0; i < n; i++) {
            if (depth[i] % 2 == 0) {
                polygonOf[i] = polygons.size();
                List<Part> polygon = new ArrayList<Part>();
                polygon.add(rings.get(i));
                polygons.add(polygon);
            }
        }
        for (int i = 0; i < n; i++) {
            if (depth[i] % 2 == 1 && parent[i] >= 0) {
                polygons.get(polygonOf[parent[i]]).add(rings.get(i));
            }
        }
        return polygons;
    }

    /** @return a large rectangle on the left (or right) of the line through two positions */
    public static Area halfPlane(double x0, double y0, double x1, double y1, boolean left, double size) {
        double dx = x1 - x0, dy = y1 - y0;
        double length = Math.hypot(dx, dy);
        double ux = dx / length * size, uy = dy / length * size;
        double nx = -uy, ny = ux;
        if (!left) {
            nx = -nx;
            ny = -ny;
        }
        Path2D.Double p = new Path2D.Double();
        p.moveTo(x0 - ux, y0 - uy);
        p.lineTo(x0 + ux, y0 + uy);
        p.lineTo(x0 + ux + nx, y0 + uy + ny);
        p.lineTo(x0 - ux + nx, y0 - uy + ny);
        p.closePath();
        return new Area(p);
    }

    // ----- Lines -----

    /**
     * Join line parts whose ends meet (within a tolerance) into longer parts, reversing parts
     * where needed.
     *
     * @return the joined parts
     */
    public static List<Part> joinLines(List<Part> lines, double tolerance) {
        List<Part> open = new ArrayList<Part>();
        for (Part line : lines) {
            if (line.coordinates.size() > 0) {
                open.add(line.copy());
            }
        }
        List<Part> result = new ArrayList<Part>();
        while (!open.isEmpty()) {
            Part current = open.remove(0);
            boolean grown = true;
            while (grown && !current.closed) {
                grown = false;
                for (int i = 0; i < open.size(); i++) {
                    Part other = open.get(i);
                    if (other.closed) {
                        continue;
                    }
                    if (attach(current, other, tolerance)) {
                        open.remove(i);
                        grown = true;
                        break;
                    }
                }
            }
            result.add(current);
        }
        return result;
    }

    /** Append another line to one whose end meets it; return false when no end meets. */
    private static boolean attach(Part line, Part other, double tolerance) {
        List<Coordinate> a = line.coordinates;
        List<Coordinate> b = other.coordinates;
        Coordinate aStart = a.get(0), aEnd = a.get(a.size() - 1);
        Coordinate bStart = b.get(0), bEnd = b.get(b.size() - 1);
        List<Coordinate> tail = new ArrayList<Coordinate>(b);
        if (near(aEnd, bStart, tolerance)) {
            a.addAll(tail.subList(1, tail.size()));
        } else if (near(aEnd, bEnd, tolerance)) {
            java.util.Collections.reverse(tail);
            a.addAll(tail.subList(1, tail.size()));
        } else if (near(aStart, bEnd, tolerance)) {
            a.addAll(0, tail.subList(0, tail.size() - 1));
        } else if (near(aStart, bStart, tolerance)) {
            java.util.Collections.reverse(tail);
            a.addAll(0, tail.subList(0, tail.size() - 1));
        } else {
            return false;
        }
        return true;
    }

    /** @return true if two coordinates lie within a tolerance of each other */
    public static boolean near(Coordinate a, Coordinate b, double tolerance) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY()) <= tolerance;
    }

    /**
     * Offset a part sideways: to the left of its direction for a positive distance. Corners are
     * mitred (the offset segments meet where their lines cross).
     *
     * @return the offset part
     */
    public static Part offset(Part part, double distance) {
        int n = part.coordinates.size();
        Part result = new Part(part.closed);
        if (n < 2) {
            result.coordinates.addAll(part.coordinates);
            return result;
        }
        int segments = part.getSegmentCount();
        double[][] lines = new double[segments][];
        for (int i = 0; i < segments; i++) {
            Coordinate a = part.segmentStart(i), b = part.segmentEnd(i);
            double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
            double length = Math.hypot(dx, dy);
            double ox = length == 0 ? 0 : -dy / length * distance;
            double oy = length == 0 ? 0 : dx / length * distance;
            lines[i] = new double[] {a.getX() + ox, a.getY() + oy, b.getX() + ox, b.getY() + oy};
        }
        for (int v = 0; v < n; v++) {
            double[] before = part.closed ? lines[(v - 1 + segments) % segments] : (v > 0 ? lines[v - 1] : null);
            double[] after = part.closed ? lines[v % segments] : (v < segments ? lines[v] : null);
            double x, y;
            if (before == null) {
                x = after[0];
                y = after[1];
            } else if (after == null) {
                x = before[2];
                y = before[3];
            } else {
                double[] cross = cross(before, after);
                x = cross == null ? before[2] : cross[0];
                y = cross == null ? before[3] : cross[1];
            }
            Coordinate c = part.coordinates.get(v).copy();
            c.setX(x);
            c.setY(y);
            result.coordinates.add(c);
        }
        return result;
    }

    /**
     * Make parallels of a part: at 1 to count times a distance, on the side of the sign of the
     * distance (left of the direction when positive), and on both sides when asked.
     *
     * @return the parallels
     */
    public static List<Part> parallels(Part part, double distance, int count, boolean bothSides) {
        List<Part> result = new ArrayList<Part>();
        for (int k = 1; k <= Math.max(1, count); k++) {
            result.add(offset(part, k * distance));
            if (bothSides) {
                result.add(offset(part, -k * distance));
            }
        }
        return result;
    }

    /**
     * Find how a position lies to the parts of a geometry.
     *
     * @param parts the parts
     * @param area  true for the rings of an area
     * @param x     x of the position
     * @param y     y of the position
     * @return {index of the nearest part, distance to it, side}: the side is 1 to the left of the
     *         direction of a line or inside a ring, -1 otherwise; null when there is no segment
     */
    public static double[] sideOf(List<Part> parts, boolean area, double x, double y) {
        double[] best = null;
        for (int i = 0; i < parts.size(); i++) {
            Part part = parts.get(i);
            for (int j = 0; j < part.getSegmentCount(); j++) {
                Coordinate a = part.segmentStart(j), b = part.segmentEnd(j);
                double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
                double l2 = dx * dx + dy * dy;
                if (l2 == 0) {
                    continue;
                }
                double t = Math.max(0, Math.min(1, ((x - a.getX()) * dx + (y - a.getY()) * dy) / l2));
                double d = Math.hypot(a.getX() + t * dx - x, a.getY() + t * dy - y);
                if (best == null || d < best[1]) {
                    double side;
                    if (area || part.closed) {
                        boolean inside = contains(part, x, y);
                        boolean counterclockwise = signedArea(part) > 0;
                        side = inside == counterclockwise ? 1 : -1;
                    } else {
                        side = dx * (y - a.getY()) - dy * (x - a.getX()) >= 0 ? 1 : -1;
                    }
                    best = new double[] {i, d, side};
                }
            }
        }
        return best;
    }

    /** @return where the infinite lines of two segments {x0, y0, x1, y1} cross, or null when parallel */
    private static double[] cross(double[] s, double[] t) {
        double dxs = s[2] - s[0], dys = s[3] - s[1], dxt = t[2] - t[0], dyt = t[3] - t[1];
        double den = dxs * dyt - dys * dxt;
        if (Math.abs(den) < 1e-12 * (Math.abs(dxs * dyt) + Math.abs(dys * dxt) + 1e-300)) {
            return null;
        }
        double u = ((t[0] - s[0]) * dyt - (t[1] - s[1]) * dxt) / den;
        return new double[] {s[0] + u * dxs, s[1] + u * dys};
    }

    /**
     * Drop vertices that lie within a tolerance of the line through their neighbours kept
     * (Douglas-Peucker), and repeated vertices.
     *
     * @return the simplified part (a ring keeps at least 3 vertices, a line its two ends)
     */
    public static Part simplify(Part part, double tolerance) {
        Part result = new Part(part.closed);
        for (Coordinate c : part.coordinates) {
            if (result.coordinates.isEmpty() || !result.coordinates.get(result.coordinates.size() - 1).isEqual2D(c)) {
                result.coordinates.add(c);
            }
        }
        int n = result.coordinates.size();
        if (part.closed && n > 1 && result.coordinates.get(0).isEqual2D(result.coordinates.get(n - 1))) {
            result.coordinates.remove(--n);
        }
        if (n < (part.closed ? 4 : 3)) {
            return result;
        }
        List<Coordinate> points = new ArrayList<Coordinate>(result.coordinates);
        if (part.closed) {
            points.add(points.get(0));
        }
        boolean[] keep = new boolean[points.size()];
        keep[0] = true;
        keep[points.size() - 1] = true;
        douglasPeucker(points, 0, points.size() - 1, tolerance, keep);
        if (part.closed) {
            /* A ring keeps its vertex farthest from the start too, so it cannot collapse. */
            int far = 0;
            double farDistance = -1;
            for (int i = 1; i < points.size() - 1; i++) {
                double d = Math.hypot(points.get(i).getX() - points.get(0).getX(), points.get(i).getY() - points.get(0).getY());
                if (d > farDistance) {
                    farDistance = d;
                    far = i;
                }
            }
            keep[far] = true;
            douglasPeucker(points, 0, far, tolerance, keep);
            douglasPeucker(points, far, points.size() - 1, tolerance, keep);
        }
        Part simplified = new Part(part.closed);
        int last = part.closed ? points.size() - 1 : points.size();
        for (int i = 0; i < last; i++) {
            if (keep[i]) {
                simplified.coordinates.add(points.get(i));
            }
        }
        return part.closed && simplified.coordinates.size() < 3 ? result : simplified;
    }

    private static void douglasPeucker(List<Coordinate> points, int first, int last, double tolerance, boolean[] keep) {
        if (last <= first + 1) {
            return;
        }
        Coordinate a = points.get(first), b = points.get(last);
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
        double length = Math.hypot(dx, dy);
        int farthest = -1;
        double max = -1;
        for (int i = first + 1; i < last; i++) {
            Coordinate p = points.get(i);
            double d = length == 0 ? Math.hypot(p.getX() - a.getX(), p.getY() - a.getY())
                    : Math.abs(dx * (p.getY() - a.getY()) - dy * (p.getX() - a.getX())) / length;
            if (d > max) {
                max = d;
                farthest = i;
            }
        }
        if (max > tolerance) {
            keep[farthest] = true;
            douglasPeucker(points, first, farthest, tolerance, keep);
            douglasPeucker(points, farthest, last, tolerance, keep);
        }
    }

    /**
     * Square a part: make every segment parallel or at right angles to a direction. Each segment
     * is turned about its middle onto the nearer of the two axes; vertices move to where the
     * turned segments meet, and a vertex between two segments on the same axis is dropped. The
     * ends of a line stay on their turned segments.
     *
     * @param part  the part
     * @param angle the direction (radians, counterclockwise from the X axis)
     * @return the squared part
     */
    public static Part square(Part part, double angle) {
        int segments = part.getSegmentCount();
        Part result = new Part(part.closed);
        if (segments == 0) {
            result.coordinates.addAll(part.coordinates);
            return result;
        }
        double cos = Math.cos(angle), sin = Math.sin(angle);
        /* Each segment as an axis (true: along the direction) and its offset across that axis. */
        boolean[] along = new boolean[segments];
        double[] offset = new double[segments];
        double[] middleAlong = new double[segments];
        for (int i = 0; i < segments; i++) {
            Coordinate a = part.segmentStart(i), b = part.segmentEnd(i);
            double au = a.getX() * cos + a.getY() * sin, av = -a.getX() * sin + a.getY() * cos;
            double bu = b.getX() * cos + b.getY() * sin, bv = -b.getX() * sin + b.getY() * cos;
            along[i] = Math.abs(bu - au) >= Math.abs(bv - av);
            offset[i] = along[i] ? (av + bv) / 2 : (au + bu) / 2;
            middleAlong[i] = along[i] ? (au + bu) / 2 : (av + bv) / 2;
        }
        int n = part.coordinates.size();
        for (int v = 0; v < n; v++) {
            int before = part.closed ? (v - 1 + segments) % segments : v - 1;
            int after = part.closed ? v % segments : v;
            Coordinate original = part.coordinates.get(v);
            double ou = original.getX() * cos + original.getY() * sin;
            double ov = -original.getX() * sin + original.getY() * cos;
            double u, w;
            if (before < 0 || after >= segments) {
                /* An end of a line: onto its segment's axis. */
                int s = before < 0 ? after : before;
                u = along[s] ? ou : offset[s];
                w = along[s] ? offset[s] : ov;
            } else if (along[before] == along[after]) {
                continue;
            } else {
                u = along[before] ? offset[after] : offset[before];
                w = along[before] ? offset[before] : offset[after];
            }
            Coordinate c = original.copy();
            c.setX(u * cos - w * sin);
            c.setY(u * sin + w * cos);
            result.coordinates.add(c);
        }
        if (result.coordinates.size() < (part.closed ? 3 : 2)) {
            result.coordinates.clear();
            result.coordinates.addAll(part.coordinates);
        }
        return result;
    }

    /**
     * Cut the pieces of a line part that lie inside a rectangle out of it.
     *
     * @return the pieces outside the rectangle
     */
    public static List<Part> eraseLine(Part line, Rectangle2D rectangle) {
        List<Part> pieces = new ArrayList<Part>();
        Part current = null;
        for (int i = 0; i < line.getSegmentCount(); i++) {
            Coordinate a = line.segmentStart(i), b = line.segmentEnd(i);
            double[] inside = clip(a.getX(), a.getY(), b.getX(), b.getY(), rectangle);
            if (inside == null) {
                if (current == null) {
                    current = new Part(false);
                    current.coordinates.add(a);
                    pieces.add(current);
                }
                current.coordinates.add(b);
                continue;
            }
            /* The part before the rectangle ends the current piece, the part after starts one. */
            if (inside[0] > 0) {
                if (current == null) {
                    current = new Part(false);
                    current.coordinates.add(a);
                    pieces.add(current);
                }
                current.coordinates.add(interpolate(a, b, inside[0]));
            }
            current = null;
            if (inside[1] < 1) {
                current = new Part(false);
                current.coordinates.add(interpolate(a, b, inside[1]));
                current.coordinates.add(b);
                pieces.add(current);
            }
        }
        List<Part> result = new ArrayList<Part>();
        for (Part piece : pieces) {
            if (piece.coordinates.size() >= 2) {
                result.add(piece);
            }
        }
        return result;
    }

    /** @return the parameters {t0, t1} of a segment inside a rectangle (Liang-Barsky), or null */
    private static double[] clip(double x0, double y0, double x1, double y1, Rectangle2D r) {
        double t0 = 0, t1 = 1;
        double dx = x1 - x0, dy = y1 - y0;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {x0 - r.getMinX(), r.getMaxX() - x0, y0 - r.getMinY(), r.getMaxY() - y0};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return null;
                }
            } else {
                double t = q[i] / p[i];
                if (p[i] < 0) {
                    t0 = Math.max(t0, t);
                } else {
                    t1 = Math.min(t1, t);
                }
            }
        }
        return t0 <= t1 ? new double[] {t0, t1} : null;
    }

    /** @return the coordinate at a parameter between two coordinates (Z included) */
    public static Coordinate interpolate(Coordinate a, Coordinate b, double t) {
        Coordinate c = a.copy();
        c.setX(a.getX() + t * (b.getX() - a.getX()));
        c.setY(a.getY() + t * (b.getY() - a.getY()));
        if (!Double.isNaN(a.getZ()) && !Double.isNaN(b.getZ())) {
            c.setZ(a.getZ() + t * (b.getZ() - a.getZ()));
        }
        return c;
    }
}
