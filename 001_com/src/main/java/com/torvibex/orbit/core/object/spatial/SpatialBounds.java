package com.torvibex.orbit.core.object.spatial;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.box.SpatialBoxObject;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.awt.geom.Rectangle2D;

/**
 * An axis-aligned box: X and Y ranges, and a Z range once a 3D point has been added. New bounds
 * are empty (invalid) until a point is added. Bounds without Z range report 0 for their Z values.
 */
public final class SpatialBounds implements SpatialBoxObject, I_DataObject {
    private static final DataPropertyDefinition minXProperty = new DataPropertyDefinition("MinX", "x0", "7", false);
    private static final DataPropertyDefinition minYProperty = new DataPropertyDefinition("MinY", "y0", "7", false);
    private static final DataPropertyDefinition minZProperty = new DataPropertyDefinition("MinZ", "z0", "7", false);
    private static final DataPropertyDefinition maxXProperty = new DataPropertyDefinition("MaxX", "x1", "7", false);
    private static final DataPropertyDefinition maxYProperty = new DataPropertyDefinition("MaxY", "y1", "7", false);
    private static final DataPropertyDefinition maxZProperty = new DataPropertyDefinition("MaxZ", "z1", "7", false);
    private static final DataPropertyDefinition[] propertyDefinitions = {minXProperty, minYProperty, minZProperty,
        maxXProperty, maxYProperty, maxZProperty};

    /* Points per edge when transforming accurately. */
    private static final int EDGE_SAMPLES = 8;

    private double minX, minY, minZ, maxX, maxY, maxZ;

    /** Creates empty bounds. */
    public SpatialBounds() {
        clear();
    }

    /** Creates bounds filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new SpatialBounds());
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == minXProperty) setter.setDouble(minX);
        else if (definition == minYProperty) setter.setDouble(minY);
        else if (definition == minZProperty) setter.setDouble(minZ);
        else if (definition == maxXProperty) setter.setDouble(maxX);
        else if (definition == maxYProperty) setter.setDouble(maxY);
        else if (definition == maxZProperty) setter.setDouble(maxZ);
        else throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == minXProperty) minX = getter.getDouble();
        else if (definition == minYProperty) minY = getter.getDouble();
        else if (definition == minZProperty) minZ = getter.getDouble();
        else if (definition == maxXProperty) maxX = getter.getDouble();
        else if (definition == maxYProperty) maxY = getter.getDouble();
        else if (definition == maxZProperty) maxZ = getter.getDouble();
        else throw new PropertyNotFoundException(definition);
    }

    // Creation

    /** @return bounds with the given X and Y ranges, taken as given */
    public static SpatialBounds fromXY(double minX, double minY, double maxX, double maxY) {
        SpatialBounds b = new SpatialBounds();
        b.minX = minX;
        b.minY = minY;
        b.maxX = maxX;
        b.maxY = maxY;
        return b;
    }

    /** @return bounds with the given ranges, taken as given */
    public static SpatialBounds fromXYZ(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        SpatialBounds b = fromXY(minX, minY, maxX, maxY);
        b.minZ = minZ;
        b.maxZ = maxZ;
        return b;
    }

    /** @return the bounds of a rectangle */
    public static SpatialBounds fromRectangle(Rectangle2D rectangle) {
        return fromXY(rectangle.getMinX(), rectangle.getMinY(), rectangle.getMaxX(), rectangle.getMaxY());
    }

    /**
     * @param coordinate the center
     * @param marginX half the width
     * @param marginY half the height
     * @param marginZ half the depth, used when the coordinate has Z
     * @return bounds around a coordinate
     */
    public static SpatialBounds fromCoordinate(Coordinate coordinate, double marginX, double marginY, double marginZ) {
        SpatialBounds b = new SpatialBounds();
        b.addCoordinate(coordinate);
        b.minX -= marginX;
        b.maxX += marginX;
        b.minY -= marginY;
        b.maxY += marginY;
        if (b.hasZ()) {
            b.minZ -= marginZ;
            b.maxZ += marginZ;
        }
        return b;
    }

    /** @return the bounds of two corner coordinates */
    public static SpatialBounds fromCoordinates(Coordinate corner1, Coordinate corner2) {
        SpatialBounds b = new SpatialBounds();
        b.addCoordinate(corner1);
        b.addCoordinate(corner2);
        return b;
    }

    /** @return the bounds of coordinates */
    public static SpatialBounds fromCoordinateList(Coordinate[] coordinates) {
        SpatialBounds b = new SpatialBounds();
        b.addCoordinates(coordinates);
        return b;
    }

    /** @return a copy */
    public SpatialBounds copy() {
        SpatialBounds b = new SpatialBounds();
        b.set(this);
        return b;
    }

    /** Copies the ranges of other bounds. */
    public void set(SpatialBounds bounds) {
        minX = bounds.minX;
        minY = bounds.minY;
        minZ = bounds.minZ;
        maxX = bounds.maxX;
        maxY = bounds.maxY;
        maxZ = bounds.maxZ;
    }

    /** Empties the bounds. */
    public void clear() {
        minX = minY = minZ = Double.POSITIVE_INFINITY;
        maxX = maxY = maxZ = Double.NEGATIVE_INFINITY;
    }

    // Adding

    /** Adds a 2D point. */
    public void addXY(double x, double y) {
        if (x < minX) minX = x;
        if (x > maxX) maxX = x;
        if (y < minY) minY = y;
        if (y > maxY) maxY = y;
    }

    /** Adds a 3D point. */
    public void addXYZ(double x, double y, double z) {
        addXY(x, y);
        if (z < minZ) minZ = z;
        if (z > maxZ) maxZ = z;
    }

    /** Adds a coordinate, with its Z when it has one. */
    public void addCoordinate(Coordinate coordinate) {
        if (CoordinateModel.hasZ(coordinate))
            addXYZ(coordinate.getX(), coordinate.getY(), coordinate.getZ());
        else
            addXY(coordinate.getX(), coordinate.getY());
    }

    /** Adds coordinates; a null array adds nothing. */
    public void addCoordinates(Coordinate[] coordinates) {
        if (coordinates == null)
            return;
        for (Coordinate c : coordinates)
            addCoordinate(c);
    }

    /** Adds a 3D point. */
    public void addPoint(OPoint3D point) {
        addXYZ(point.getX(), point.getY(), point.getZ());
    }

    /** Adds other bounds; invalid or null bounds add nothing. */
    public void add(SpatialBounds bounds) {
        if (bounds == null || !bounds.isValid())
            return;
        addXY(bounds.minX, bounds.minY);
        addXY(bounds.maxX, bounds.maxY);
        if (bounds.hasZ()) {
            if (bounds.minZ < minZ) minZ = bounds.minZ;
            if (bounds.maxZ > maxZ) maxZ = bounds.maxZ;
        }
    }

    /** Sets the Z range. */
    public void setMinMaxZ(double minZ, double maxZ) {
        this.minZ = minZ;
        this.maxZ = maxZ;
    }

    /** Moves the bounds. */
    public void moveXYZ(double dx, double dy, double dz) {
        minX += dx;
        maxX += dx;
        minY += dy;
        maxY += dy;
        if (hasZ()) {
            minZ += dz;
            maxZ += dz;
        }
    }

    /**
     * Widens the bounds by a margin on every side.
     * @param margin the margin
     * @param includeZ true to widen the Z range too
     */
    public void extendMargin(double margin, boolean includeZ) {
        if (!isValid())
            return;
        minX -= margin;
        maxX += margin;
        minY -= margin;
        maxY += margin;
        if (includeZ && hasZ()) {
            minZ -= margin;
            maxZ += margin;
        }
    }

    /**
     * Widens the bounds on every side by a fraction of their size.
     * @param fraction the fraction, 0.1 for 10%
     * @param includeZ true to widen the Z range too
     */
    public void extendFraction(double fraction, boolean includeZ) {
        if (!isValid())
            return;
        double dx = getSizeX() * fraction;
        double dy = getSizeY() * fraction;
        double dz = getSizeZ() * fraction;
        minX -= dx;
        maxX += dx;
        minY -= dy;
        maxY += dy;
        if (includeZ && hasZ()) {
            minZ -= dz;
            maxZ += dz;
        }
    }

    // State

    /** @return true when X and Y ranges are set */
    public boolean isValid() {
        return minX <= maxX && minY <= maxY;
    }

    /** @return true when no point has been added */
    public boolean isInvalid() {
        return !isValid();
    }

    /** @return true when no point has been added */
    public boolean isEmpty() {
        return !isValid();
    }

    /** @return true when the bounds have no 2D area */
    public boolean isEmpty2D() {
        return !isValid() || (hasZeroSizeX() && hasZeroSizeY());
    }

    private boolean hasZ() {
        return minZ <= maxZ;
    }

    /** @return true for valid bounds without Z range */
    public boolean is2D() {
        return isValid() && !hasZ();
    }

    /** @return true for valid bounds with a Z range */
    public boolean is3D() {
        return isValid() && hasZ();
    }

    /** @return true when the width is zero */
    public boolean hasZeroSizeX() {
        return getSizeX() == 0;
    }

    /** @return true when the height is zero */
    public boolean hasZeroSizeY() {
        return getSizeY() == 0;
    }

    // Values

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    /** @return the lowest Z, 0 without Z range */
    public double getMinZ() { return hasZ() ? minZ : 0; }
    /** @return the highest Z, 0 without Z range */
    public double getMaxZ() { return hasZ() ? maxZ : 0; }

    /** @return the width, 0 for invalid bounds */
    public double getSizeX() { return isValid() ? maxX - minX : 0; }
    /** @return the height, 0 for invalid bounds */
    public double getSizeY() { return isValid() ? maxY - minY : 0; }
    /** @return the depth, 0 without Z range */
    public double getSizeZ() { return hasZ() ? maxZ - minZ : 0; }
    /** @return the volume */
    public double getVolume() { return getSizeX() * getSizeY() * getSizeZ(); }

    public double getCenterX() { return (minX + maxX) / 2; }
    public double getCenterY() { return (minY + maxY) / 2; }
    public double getCenterZ() { return (getMinZ() + getMaxZ()) / 2; }

    public Coord2dDouble getCenter2D() { return new Coord2dDouble(getCenterX(), getCenterY()); }
    public Coord3dDouble getCenter3D() { return new Coord3dDouble(getCenterX(), getCenterY(), getCenterZ()); }
    public OPoint3D getCenterPoint3D() { return new OPoint3D(getCenterX(), getCenterY(), getCenterZ(), true); }
    public Coord2dDouble getMin2D() { return new Coord2dDouble(minX, minY); }
    public Coord2dDouble getMax2D() { return new Coord2dDouble(maxX, maxY); }
    public Coord3dDouble getMin3D() { return new Coord3dDouble(minX, minY, getMinZ()); }
    public Coord3dDouble getMax3D() { return new Coord3dDouble(maxX, maxY, getMaxZ()); }

    /** @return the lower and upper corners */
    public Coord2dDouble[] getMinMax2D() {
        return new Coord2dDouble[] {getMin2D(), getMax2D()};
    }

    /**
     * Gives a corner: bit 0 of the index selects max X, bit 1 max Y, bit 2 max Z.
     * @param index 0 to 3 for the lower corners, 4 to 7 for the upper ones
     * @param corner receives the corner
     */
    public void getCorner(int index, Coord3dDouble corner) {
        corner.setX((index & 1) == 0 ? minX : maxX);
        corner.setY((index & 2) == 0 ? minY : maxY);
        corner.setZ((index & 4) == 0 ? getMinZ() : getMaxZ());
    }

    /** @return the rectangle of the X and Y ranges */
    public Rectangle2D.Double getRectangle() {
        return new Rectangle2D.Double(minX, minY, getSizeX(), getSizeY());
    }

    /** @return a closed 2D path along the border */
    public SPath getPath2D() {
        Coordinate[] corners = {new Coord2dDouble(minX, minY), new Coord2dDouble(maxX, minY),
            new Coord2dDouble(maxX, maxY), new Coord2dDouble(minX, maxY)};
        return SPath.fromPart(SPart.fromCoordinates(corners, true));
    }

    /** @return these bounds */
    public SpatialBounds getBoundingBox() {
        return this;
    }

    public boolean hasBoundingBoxOverlap(SpatialBounds spatialBounds) {
        return hasOverlap2D(spatialBounds);
    }

    /** @return the 2D distance from a coordinate to the bounds, 0 inside */
    public double getDistance2D(Coordinate coordinate) {
        double dx = Math.max(0, Math.max(minX - coordinate.getX(), coordinate.getX() - maxX));
        double dy = Math.max(0, Math.max(minY - coordinate.getY(), coordinate.getY() - maxY));
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** @return the 3D distance from a point to the box, 0 inside; without Z range, Z is not counted */
    public double getPointDistance3D(OPoint3D point) {
        double dx = Math.max(0, Math.max(minX - point.getX(), point.getX() - maxX));
        double dy = Math.max(0, Math.max(minY - point.getY(), point.getY() - maxY));
        double dz = hasZ() ? Math.max(0, Math.max(minZ - point.getZ(), point.getZ() - maxZ)) : 0;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** @return the 3D distance from a coordinate to the box, 0 inside; Z counts only when both have one */
    public double getDistance3D(Coordinate coordinate) {
        double dx = Math.max(0, Math.max(minX - coordinate.getX(), coordinate.getX() - maxX));
        double dy = Math.max(0, Math.max(minY - coordinate.getY(), coordinate.getY() - maxY));
        double dz = hasZ() && CoordinateModel.hasZ(coordinate)
                ? Math.max(0, Math.max(minZ - coordinate.getZ(), coordinate.getZ() - maxZ)) : 0;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** @return the common part, invalid bounds when there is none */
    public SpatialBounds getIntersection(SpatialBounds bounds) {
        SpatialBounds b = fromXY(Math.max(minX, bounds.minX), Math.max(minY, bounds.minY),
                Math.min(maxX, bounds.maxX), Math.min(maxY, bounds.maxY));
        if (hasZ() && bounds.hasZ())
            b.setMinMaxZ(Math.max(minZ, bounds.minZ), Math.min(maxZ, bounds.maxZ));
        else if (hasZ())
            b.setMinMaxZ(minZ, maxZ);
        else if (bounds.hasZ())
            b.setMinMaxZ(bounds.minZ, bounds.maxZ);
        return b;
    }

    // Tests

    /** @return true when the X and Y ranges overlap, borders included */
    public boolean hasOverlap2D(SpatialBounds bounds) {
        if (bounds == null || !isValid() || !bounds.isValid())
            return false;
        return minX <= bounds.maxX && bounds.minX <= maxX && minY <= bounds.maxY && bounds.minY <= maxY;
    }

    /** @return true when the X and Y ranges overlap a box, borders included */
    public boolean hasOverlapXY(double minX, double minY, double maxX, double maxY) {
        return isValid() && this.minX <= maxX && minX <= this.maxX && this.minY <= maxY && minY <= this.maxY;
    }

    /** @return true when the boxes overlap; a missing Z range overlaps any Z */
    public boolean hasOverlap3D(SpatialBounds bounds) {
        if (!hasOverlap2D(bounds))
            return false;
        if (!hasZ() || !bounds.hasZ())
            return true;
        return minZ <= bounds.maxZ && bounds.minZ <= maxZ;
    }

    /** @return true when a point lies within the X and Y ranges */
    public boolean containsXY(double x, double y) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    /** @return true when a coordinate lies within the X and Y ranges */
    public boolean contains2D(Coordinate coordinate) {
        return containsXY(coordinate.getX(), coordinate.getY());
    }

    /** @return true when a coordinate lies within the box; without Z range only X and Y count */
    public boolean contains3D(Coordinate coordinate) {
        if (!contains2D(coordinate))
            return false;
        return !hasZ() || (coordinate.getZ() >= minZ && coordinate.getZ() <= maxZ);
    }

    /** @return true when a point lies within the X and Y ranges */
    public boolean containsPoint2D(OPoint2D point) {
        return containsXY(point.getX(), point.getY());
    }

    /** @return true when a point lies within the box */
    public boolean containsPoint3D(OPoint3D point) {
        return contains3D(point.getCoordinate());
    }

    /** @return true when other bounds lie within the X and Y ranges */
    public boolean containsBox2D(SpatialBounds bounds) {
        return bounds.isValid() && containsXY(bounds.minX, bounds.minY) && containsXY(bounds.maxX, bounds.maxY);
    }

    // Transforms

    /* Points on the border: the corners, and with accuracy points along the edges. */
    private Coord3dDouble[] samplePoints(boolean accurate) {
        int n = accurate ? EDGE_SAMPLES : 1;
        boolean z = hasZ();
        double[] zs = z ? new double[] {minZ, maxZ} : new double[] {0};
        Coord3dDouble[] points = new Coord3dDouble[4 * n * zs.length];
        int k = 0;
        for (double zz : zs) {
            for (int i = 0; i < n; i++) {
                double f = (double)i / n;
                points[k++] = new Coord3dDouble(minX + f * (maxX - minX), minY, zz);
                points[k++] = new Coord3dDouble(maxX, minY + f * (maxY - minY), zz);
                points[k++] = new Coord3dDouble(maxX - f * (maxX - minX), maxY, zz);
                points[k++] = new Coord3dDouble(minX, maxY - f * (maxY - minY), zz);
            }
        }
        return points;
    }

    /* Replaces the bounds by those of transformed points. */
    private void setFromPoints(Coord3dDouble[] points, boolean withZ) {
        clear();
        for (Coord3dDouble p : points) {
            if (withZ)
                addXYZ(p.getX(), p.getY(), p.getZ());
            else
                addXY(p.getX(), p.getY());
        }
    }

    /**
     * Transforms the bounds in place: the result holds the transformed corners, and for a coordinate
     * system transform points along the edges too.
     * @param transform the transform, a coordinate system transform or another one
     * @param reverse true to apply the reverse of the transform (from its target back to its source)
     */
    public void transform(CoordinateTransform transform, boolean reverse) {
        if (reverse)
            transform = ViewTransform.getReverse(transform);
        if (!isValid() || transform == null)
            return;
        boolean withZ = hasZ();
        Coord3dDouble[] points = samplePoints(transform instanceof CRSTransform || transform instanceof ViewTransform);
        for (Coord3dDouble p : points)
            transform.transformTo(p, p);
        setFromPoints(points, withZ);
    }

    /** @return transformed copy of the bounds; reverse as in {@link #transform} */
    public SpatialBounds transformTo(CoordinateTransform transform, boolean reverse) {
        SpatialBounds b = copy();
        b.transform(transform, reverse);
        return b;
    }

    /**
     * Transforms the bounds in place from one coordinate system to another; nothing changes when
     * no transform is needed.
     */
    public void transformCRS(String sourceCRS, String targetCRS) {
        CRSTransform transform = CRSTransform.isNeeded(sourceCRS, targetCRS);
        if (transform != null)
            transform(transform, false);
    }

    /** @return a copy transformed from one coordinate system to another */
    public SpatialBounds transformToCRS(String sourceCRS, String targetCRS) {
        SpatialBounds b = copy();
        b.transformCRS(sourceCRS, targetCRS);
        return b;
    }

    /** @return the bounds of the corners transformed by a 3D transform */
    public SpatialBounds transform3D(Transform3D transform) {
        SpatialBounds b = new SpatialBounds();
        if (!isValid())
            return b;
        Coord3dDouble corner = new Coord3dDouble();
        OPoint3D target = OPoint3D.create();
        for (int i = 0; i < 8; i++) {
            getCorner(i, corner);
            transform.transform(OPoint3D.fromCoordinate(corner, false), target);
            b.addPoint(target);
        }
        return b;
    }

    @Override
    public String toString() {
        return "[SpatialBounds:" + minX + "," + minY + (hasZ() ? "," + minZ : "") + " - " + maxX + "," + maxY + (hasZ() ? "," + maxZ : "") + "]";
    }
}
