package com.torvibex.orbit.core.object.spatial;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;

/**
 * An area geometry (type 6): a path whose parts are rings, the inside following the even-odd
 * rule (a ring inside another is a hole).
 */
public final class SpatialArea extends SpatialPath {

    /** @param path the path, kept (not copied) */
    public SpatialArea(SPath path) {
        super(path);
        if (path == null)
            throw new IllegalArgumentException("SpatialArea : The path is null");
    }

    /** Creates an area filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new SpatialArea(new SPath(CoordinateModel.CM_2D)));
    }

    public int getType() {
        return 6;
    }

    public SpatialArea copy() {
        return new SpatialArea(getPath().copy(true));
    }

    @Override
    public SpatialArea transformCRS(String sourceCRS, String targetCRS) {
        return (SpatialArea)super.transformCRS(sourceCRS, targetCRS);
    }

    /** @return true when the inside of the area meets the bounds */
    public boolean hasOverlap(SpatialBounds bounds) {
        if (!hasBoundingBoxOverlap(bounds))
            return false;
        return getPath().intersects(bounds.getRectangle()) || getPath().contains(bounds.getMinX(), bounds.getMinY());
    }

    /**
     * Gives the centroid of the rings, each weighted by its signed area, so that a hole turned
     * the other way is subtracted; the center of the bounds when the area is zero.
     */
    public Coord2dDouble getCentroid() {
        double a = 0, cx = 0, cy = 0;
        for (SPart part : getPath().listParts()) {
            Coordinate[] p = LineSegmentIterator.getPartPoints(part);
            for (int i = 0; i < p.length; i++) {
                Coordinate c0 = p[i];
                Coordinate c1 = p[(i + 1) % p.length];
                double cross = c0.getX() * c1.getY() - c1.getX() * c0.getY();
                a += cross;
                cx += (c0.getX() + c1.getX()) * cross;
                cy += (c0.getY() + c1.getY()) * cross;
            }
        }
        if (a != 0)
            return new Coord2dDouble(cx / (3 * a), cy / (3 * a));
        SpatialBounds b = getBounds();
        return b.isValid() ? b.getCenter2D() : new Coord2dDouble(0, 0);
    }
}
