/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geometry;

/**
 * A straight segment of a path or ring.
 */
final class StraightSegment implements ISegment {
    private final Point from;
    private final Point to;

    StraightSegment(Point from, Point to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public IPoint getFromPoint() {
        return new Point(from);
    }

    @Override
    public IPoint getToPoint() {
        return new Point(to);
    }
}
