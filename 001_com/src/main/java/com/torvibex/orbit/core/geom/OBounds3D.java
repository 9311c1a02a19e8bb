package com.torvibex.orbit.core.geom;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;

/**
 * 3D bounds, empty (invalid) until a point is added.
 */
public final class OBounds3D {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    /** Creates empty bounds. */
    public OBounds3D() {
        clear();
    }

    /** Creates bounds from spatial bounds; invalid bounds give empty bounds. */
    public static OBounds3D fromBounds(SpatialBounds bounds) {
        OBounds3D result = new OBounds3D();
        if (bounds != null && bounds.isValid()) {
            result.addXYZ(bounds.getMinX(), bounds.getMinY(), bounds.getMinZ());
            result.addXYZ(bounds.getMaxX(), bounds.getMaxY(), bounds.getMaxZ());
        }
        return result;
    }

    /** Empties the bounds. */
    public void clear() {
        minX = minY = minZ = Double.POSITIVE_INFINITY;
        maxX = maxY = maxZ = Double.NEGATIVE_INFINITY;
    }

    /** Tells if the bounds hold at least one point. */
    public boolean isValid() {
        return minX <= maxX && minY <= maxY && minZ <= maxZ;
    }

    /** Extends the bounds to a point. */
    public void addXYZ(double x, double y, double z) {
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        minZ = Math.min(minZ, z);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        maxZ = Math.max(maxZ, z);
    }

    /** Extends the bounds to a point. */
    public void add(OPoint3D point) {
        addXYZ(point.getX(), point.getY(), point.getZ());
    }

    /** Gets the center. */
    public OPoint3D getCenter() {
        return new OPoint3D(0.5 * (minX + maxX), 0.5 * (minY + maxY), 0.5 * (minZ + maxZ), false);
    }

    /** Gets the size along each axis as a vector. */
    public OPoint3D getSize() {
        return new OPoint3D(maxX - minX, maxY - minY, maxZ - minZ, false);
    }

    /**
     * Writes a corner into a point: bit 0 of the index selects the maximum X, bit 1 the maximum Y
     * and bit 2 the maximum Z.
     */
    public void getCorner(int index, OPoint3D corner) {
        corner.setXYZ((index & 1) == 0 ? minX : maxX, (index & 2) == 0 ? minY : maxY, (index & 4) == 0 ? minZ : maxZ);
    }

    /** Gets the 2D bounds of X and Y. */
    public OBounds2D to2D() {
        OBounds2D result = new OBounds2D();
        if (isValid()) {
            result.addXY(minX, minY);
            result.addXY(maxX, maxY);
        }
        return result;
    }

    /** Converts to spatial bounds. */
    public SpatialBounds toSpatialBounds() {
        return SpatialBounds.fromXYZ(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Clips a parameter range of a line to the part inside the bounds (slab method). The range
     * holds the first and last parameter and is narrowed in place.
     *
     * @return true if a part of the range lies inside the bounds
     */
    public boolean getIntersectionTo(OLine3D line, double[] range) {
        if (!isValid()) return false;
        OPoint3D p = line.getPoint0(), q = line.getPoint1();
        double[] origin = {p.getX(), p.getY(), p.getZ()};
        double[] delta = {q.getX() - p.getX(), q.getY() - p.getY(), q.getZ() - p.getZ()};
        double[] lo = {minX, minY, minZ};
        double[] hi = {maxX, maxY, maxZ};
        double t0 = range[0], t1 = range[1];
        for (int i = 0; i < 3; i++) {
            if (delta[i] == 0) {
                if (origin[i] < lo[i] || origin[i] > hi[i]) return false;
                continue;
            }
            double a = (lo[i] - origin[i]) / delta[i];
            double b = (hi[i] - origin[i]) / delta[i];
            t0 = Math.max(t0, Math.min(a, b));
            t1 = Math.min(t1, Math.max(a, b));
            if (t0 > t1) return false;
        }
        range[0] = t0;
        range[1] = t1;
        return true;
    }

    /** Tells if the infinite line crosses the bounds. */
    public boolean hasIntersection(OLine3D line) {
        return getIntersectionTo(line, new double[]{Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY});
    }

    @Override
    public String toString() {
        return "[OBounds3D:" + minX + "," + minY + "," + minZ + "," + maxX + "," + maxY + "," + maxZ + "]";
    }

    /** Extends the bounds to spatial bounds, when these are valid. */
    public void addBounds(SpatialBounds bounds) {
        if (bounds == null || !bounds.isValid()) return;
        addXYZ(bounds.getMinX(), bounds.getMinY(), bounds.getMinZ());
        addXYZ(bounds.getMaxX(), bounds.getMaxY(), bounds.getMaxZ());
    }

    /** Extends the bounds to other bounds, when these are valid. */
    public void addBounds3D(OBounds3D other) {
        if (!other.isValid()) return;
        addXYZ(other.minX, other.minY, other.minZ);
        addXYZ(other.maxX, other.maxY, other.maxZ);
    }

    /** Moves valid bounds by offsets. */
    public void move(double dx, double dy, double dz) {
        if (!isValid()) return;
        minX += dx;
        maxX += dx;
        minY += dy;
        maxY += dy;
        minZ += dz;
        maxZ += dz;
    }
}
