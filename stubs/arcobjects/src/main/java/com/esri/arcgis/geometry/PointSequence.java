/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * A geometry holding copies of its points in order.
 */
abstract class PointSequence extends GeometryBase implements IPointCollection {
    final List<Point> points = new ArrayList<>();

    @Override
    public int getPointCount() {
        return points.size();
    }

    /**
     * Returns a copy of a point.
     *
     * @param index the index
     * @return the point
     */
    public IPoint getPoint(int index) {
        return new Point(points.get(index));
    }

    @Override
    public void addPoint(IPoint point, Object before, Object after) {
        /* Insert before or after an index, else append. */
        Point copy = new Point(point);
        if (before != null) {
            points.add(((Number) before).intValue(), copy);
        } else if (after != null) {
            points.add(((Number) after).intValue() + 1, copy);
        } else {
            points.add(copy);
        }
    }

    /**
     * Lists the straight segments between the points, in order.
     *
     * @param close true to add a segment from the last point back to the first when they differ
     * @return the segments
     */
    final List<ISegment> segments(boolean close) {
        List<ISegment> list = new ArrayList<>();
        for (int i = 1; i < points.size(); i++) {
            list.add(new StraightSegment(points.get(i - 1), points.get(i)));
        }
        if (close && points.size() > 2) {
            Point first = points.get(0);
            Point last = points.get(points.size() - 1);
            if (first.getX() != last.getX() || first.getY() != last.getY()) {
                list.add(new StraightSegment(last, first));
            }
        }
        return list;
    }
}
