package com.torvibex.orbit.tool.spatial.area;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OBounds2D;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;

import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * Surface areas, orientation and overlays of areas in X and Y.
 */
public final class Areas {
    /** Spatial geometry of point models. */
    private static final int GEOMETRY_POINT = 0;
    /** Spatial geometry of line models. */
    private static final int GEOMETRY_LINE = 1;

    private Areas() {
    }

    /** Gets the unsigned surface of the ring of a part. */
    public static double calculatePartSurfaceArea(SPart part) {
        return Math.abs(part.calculateArea());
    }

    /** Gets the surface of a path: outer rings add, holes subtract. */
    public static double calculatePathSurfaceArea(SPath path) {
        if (path == null) return 0.0;
        NestedArea area = NestedArea.create(path);
        if (area == null) return 0.0;
        double surface = 0;
        for (int i = 0; i < area.getChildCount(); i++) {
            NestedArea polygon = area.getChild(i);
            surface += calculatePartSurfaceArea(polygon.getPart());
            for (int j = 0; j < polygon.getChildCount(); j++) surface -= calculatePartSurfaceArea(polygon.getChild(j).getPart());
        }
        return surface;
    }

    /** Gets the surface of a path: outer rings add, holes subtract. */
    public static double calculateSurfaceArea(SPath path) {
        return calculatePathSurfaceArea(path);
    }

    /** Tells if the ring of a part runs clockwise (negative signed area). */
    public static boolean isPartClockwise(SPart part) {
        return part.calculateArea() < 0;
    }

    /**
     * Turns the rings of polygons in place: outer rings clockwise or not as asked, holes the other way.
     */
    public static void forceOrientation(NestedArea area, boolean outerClockwise) {
        for (int i = 0; i < area.getChildCount(); i++) {
            NestedArea polygon = area.getChild(i);
            orient(polygon.getPart(), outerClockwise);
            for (int j = 0; j < polygon.getChildCount(); j++) orient(polygon.getChild(j).getPart(), !outerClockwise);
        }
    }

    private static void orient(SPart part, boolean clockwise) {
        if (isPartClockwise(part) != clockwise) part.inverse();
    }

    /** Tells if a point lies inside a path, or on its outline when asked. */
    public static boolean pointInside(Coordinate point, SPath path, boolean includeOutline) {
        if (path.contains(point.getX(), point.getY())) return true;
        if (!includeOutline) return false;
        for (LineSegment s : LineSegmentIterator.getPathSegments(path)) {
            if (Line2D.ptSegDist(s.getPoint0().getX(), s.getPoint0().getY(), s.getPoint1().getX(), s.getPoint1().getY(), point.getX(), point.getY()) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Builds a path from an AWT area, in a coordinate model. */
    private static SPath toPath(Area area, CoordinateModel model) {
        return new SPath(model, area);
    }

    /** Joins areas into one path (their union); null for no path. */
    public static SPath join(SPath[] paths) {
        if (paths.length == 0) return null;
        Area union = new Area();
        for (SPath path : paths) union.add(new Area(path));
        return toPath(union, paths[0].getCoordinateModel());
    }

    /** Gets the common area of two paths, or null when they do not overlap. */
    public static SPath overlap(SPath path1, SPath path2) {
        Area area = new Area(path1);
        area.intersect(new Area(path2));
        if (area.isEmpty()) return null;
        return toPath(area, path1.getCoordinateModel());
    }

    /**
     * Tells if a path overlaps bounds.
     *
     * @param asArea true to test the surface of the path, false to test its outline only
     */
    public static boolean overlap(SPath path, OBounds2D bounds, boolean asArea) {
        if (!bounds.isValid()) return false;
        Rectangle2D r = new Rectangle2D.Double(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight());
        if (asArea) return path.intersects(r);
        for (LineSegment s : LineSegmentIterator.getPathSegments(path)) {
            if (r.intersectsLine(s.getPoint0().getX(), s.getPoint0().getY(), s.getPoint1().getX(), s.getPoint1().getY())) return true;
        }
        return false;
    }

    /**
     * Tells if a part overlaps a box.
     *
     * @param asArea true to test the surface of the part, false to test its outline only
     */
    public static boolean isAreaPartOverlappingBox(SPart part, OBounds2D box, boolean asArea) {
        SPath path = new SPath(part.getCoordinateModel());
        path.addPart(part.copy(false));
        return overlap(path, box, asArea);
    }

    /**
     * Tells if two paths meet, each taken as an area or as its outline.
     */
    public static boolean check(SPath path1, boolean area1, SPath path2, boolean area2) {
        if (area1 && area2) {
            Area area = new Area(path1);
            area.intersect(new Area(path2));
            return !area.isEmpty();
        }
        for (LineSegment a : LineSegmentIterator.getPathSegments(path1)) {
            if (area2 && path2.contains(a.getPoint0().getX(), a.getPoint0().getY())) return true;
            for (LineSegment b : LineSegmentIterator.getPathSegments(path2)) {
                if (area1 && path1.contains(b.getPoint0().getX(), b.getPoint0().getY())) return true;
                if (Line2D.linesIntersect(a.getPoint0().getX(), a.getPoint0().getY(), a.getPoint1().getX(), a.getPoint1().getY(),
                        b.getPoint0().getX(), b.getPoint0().getY(), b.getPoint1().getX(), b.getPoint1().getY())) return true;
            }
        }
        return false;
    }

    /**
     * Tells if an object overlaps a clip area: points by their coordinates, lines by their
     * segments and areas by their surface.
     *
     * @param clipPath the clip area as a path
     * @param clipArea the same clip area as an AWT area
     * @param spatialGeometry the geometry of the object model: 0 point, 1 line, 2 area
     */
    public static boolean hasOverlap(SPath clipPath, Area clipArea, int spatialGeometry, SpatialObject object) {
        if (spatialGeometry == GEOMETRY_POINT) {
            for (Coordinate c : object.listCoordinates()) if (clipArea.contains(c.getX(), c.getY())) return true;
            return false;
        }
        SPath path = object.getPath();
        if (spatialGeometry == GEOMETRY_LINE) {
            for (LineSegment s : LineSegmentIterator.getPathSegments(path)) {
                if (clipArea.contains(s.getPoint0().getX(), s.getPoint0().getY())) return true;
                for (LineSegment edge : LineSegmentIterator.getPathSegments(clipPath)) {
                    if (Line2D.linesIntersect(s.getPoint0().getX(), s.getPoint0().getY(), s.getPoint1().getX(), s.getPoint1().getY(),
                            edge.getPoint0().getX(), edge.getPoint0().getY(), edge.getPoint1().getX(), edge.getPoint1().getY())) return true;
                }
            }
            return false;
        }
        Area area = new Area(path);
        area.intersect(clipArea);
        return !area.isEmpty();
    }
}
