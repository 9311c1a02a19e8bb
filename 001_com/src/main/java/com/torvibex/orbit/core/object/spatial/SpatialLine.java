package com.torvibex.orbit.core.object.spatial;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * A line geometry (type 5): a path of one or more open or closed parts.
 */
public final class SpatialLine extends SpatialPath {

    /** @param path the path, kept (not copied) */
    public SpatialLine(SPath path) {
        super(path);
        if (path == null)
            throw new IllegalArgumentException("SpatialLine : The path is null");
    }

    /** Creates a line filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new SpatialLine(new SPath(CoordinateModel.CM_2D)));
    }

    public int getType() {
        return 5;
    }

    public SpatialLine copy() {
        return new SpatialLine(getPath().copy(true));
    }

    @Override
    public SpatialLine transformCRS(String sourceCRS, String targetCRS) {
        return (SpatialLine)super.transformCRS(sourceCRS, targetCRS);
    }

    /** @return true when a segment of the line crosses or lies in the bounds */
    public boolean hasOverlap(SpatialBounds bounds) {
        if (!hasBoundingBoxOverlap(bounds))
            return false;
        Rectangle2D rectangle = bounds.getRectangle();
        for (LineSegment s : getSegments()) {
            if (rectangle.intersectsLine(s.getPoint0().getX(), s.getPoint0().getY(), s.getPoint1().getX(), s.getPoint1().getY()))
                return true;
        }
        // A line of one point has no segment.
        return listCoordinates().length == 1 && bounds.contains2D(listCoordinates()[0]);
    }

    /**
     * Tests if the line overlaps an area: a point of the line inside the area, or a segment
     * crossing its border.
     * @param area the area
     * @return true on overlap
     */
    public boolean hasObjectOverlap(SpatialArea area) {
        if (!hasBoundingBoxOverlap(area.getBounds()))
            return false;
        SPath areaPath = area.getPath();
        LineSegment[] borders = area.getSegments();
        for (LineSegment s : getSegments()) {
            if (areaPath.contains(s.getPoint0().getX(), s.getPoint0().getY()))
                return true;
            for (LineSegment b : borders) {
                if (Line2D.linesIntersect(s.getPoint0().getX(), s.getPoint0().getY(), s.getPoint1().getX(), s.getPoint1().getY(),
                        b.getPoint0().getX(), b.getPoint0().getY(), b.getPoint1().getX(), b.getPoint1().getY()))
                    return true;
            }
        }
        return false;
    }

    /** @return the middle of the segments, weighted by their length; the first point for a line without length */
    public Coord2dDouble getCentroid() {
        double x = 0, y = 0, length = 0;
        for (LineSegment s : getSegments()) {
            double l = s.getLength2D();
            x += l * (s.getPoint0().getX() + s.getPoint1().getX()) / 2;
            y += l * (s.getPoint0().getY() + s.getPoint1().getY()) / 2;
            length += l;
        }
        if (length > 0)
            return new Coord2dDouble(x / length, y / length);
        SpatialBounds b = getBounds();
        return b.isValid() ? b.getCenter2D() : new Coord2dDouble(0, 0);
    }
}
