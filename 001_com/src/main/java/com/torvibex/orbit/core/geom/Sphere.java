package com.torvibex.orbit.core.geom;

import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.Strings;

/**
 * A sphere in a CRS.
 */
public final class Sphere {
    private final String crs;
    private final OPoint3D center;
    private final double radius;

    /** Creates a sphere. */
    public Sphere(String crs, OPoint3D center, double radius) {
        this.crs = crs;
        this.center = center.asImmutable();
        this.radius = radius;
    }

    /** Gets the CRS code. */
    public String getCRS() {
        return crs;
    }

    /** Gets the bounds of the sphere. */
    public OBounds3D getBounds3D() {
        OBounds3D bounds = new OBounds3D();
        bounds.addXYZ(center.getX() - radius, center.getY() - radius, center.getZ() - radius);
        bounds.addXYZ(center.getX() + radius, center.getY() + radius, center.getZ() + radius);
        return bounds;
    }

    /**
     * Tells if the circle of the sphere in X and Y meets a box given in a CRS; the box is first
     * moved into the CRS of the sphere.
     */
    public boolean hasBoxIntersection2D(String boxCRS, OBounds2D box) {
        if (!box.isValid()) return false;
        OBounds2D b = box;
        if (boxCRS != null && crs != null && !Strings.equalsIgnoreCase(boxCRS, crs)) {
            SpatialBounds moved = new CRSSpatialBounds(boxCRS, box.toSpatialBounds()).transformTo(crs).getBounds();
            b = OBounds2D.fromBounds(moved);
            if (!b.isValid()) return false;
        }
        double dx = Math.max(b.getMinX() - center.getX(), Math.max(0, center.getX() - b.getMaxX()));
        double dy = Math.max(b.getMinY() - center.getY(), Math.max(0, center.getY() - b.getMaxY()));
        return dx * dx + dy * dy <= radius * radius;
    }
}
