package com.torvibex.orbit.core.geom;

/**
 * A 3D triangle.
 */
public final class OTriangle3D {
    private final OPoint3D point0;
    private final OPoint3D point1;
    private final OPoint3D point2;

    /** Creates a triangle. */
    public OTriangle3D(OPoint3D point0, OPoint3D point1, OPoint3D point2) {
        this.point0 = point0.asImmutable();
        this.point1 = point1.asImmutable();
        this.point2 = point2.asImmutable();
    }

    /** Gets the area of a triangle. */
    public static double calculateArea(OPoint3D p0, OPoint3D p1, OPoint3D p2) {
        return 0.5 * p1.subtract(p0).crossProduct(p2.subtract(p0)).getLength();
    }

    /**
     * Gets where a line crosses a triangle (Moller-Trumbore), as the line from the crossing point
     * along the unit normal of the triangle; null when the line misses it or runs parallel to it.
     */
    public static OLine3D getTriangleIntersection(OLine3D line, OPoint3D p0, OPoint3D p1, OPoint3D p2) {
        OPoint3D origin = line.getPoint0();
        OPoint3D dir = line.getPoint1().subtract(origin);
        OPoint3D e1 = p1.subtract(p0), e2 = p2.subtract(p0);
        OPoint3D h = dir.crossProduct(e2);
        double a = e1.dotProduct(h);
        if (OLine3D.isNearZero(a)) return null;
        double f = 1.0 / a;
        OPoint3D s = origin.subtract(p0);
        double u = f * s.dotProduct(h);
        if (u < 0 || u > 1) return null;
        OPoint3D q = s.crossProduct(e1);
        double v = f * dir.dotProduct(q);
        if (v < 0 || u + v > 1) return null;
        OPoint3D hit = line.getPoint(f * e2.dotProduct(q));
        return new OLine3D(hit, hit.add(e1.crossProduct(e2).normalize()), false);
    }

    /** Gets the first point. */
    public OPoint3D getPoint0() {
        return point0;
    }

    /** Gets the second point. */
    public OPoint3D getPoint1() {
        return point1;
    }

    /** Gets the third point. */
    public OPoint3D getPoint2() {
        return point2;
    }

    /** Gets the plane of the triangle. */
    public OPlane3D getPlane() {
        return new OPlane3D(point0, point1, point2);
    }
}
