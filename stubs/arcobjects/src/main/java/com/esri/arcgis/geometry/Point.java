/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geometry;

/**
 * A point geometry.
 */
public class Point extends GeometryBase implements IPoint {
    private double x;
    private double y;
    private double z = Double.NaN;
    private double m = Double.NaN;

    /**
     * Creates a point at the origin.
     */
    public Point() {
    }

    Point(IPoint p) {
        x = p.getX();
        y = p.getY();
        z = p.getZ();
        m = p.getM();
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }

    @Override
    public double getM() {
        return m;
    }

    /** @param x X */
    public void setX(double x) {
        this.x = x;
    }

    /** @param y Y */
    public void setY(double y) {
        this.y = y;
    }

    /** @param z Z */
    public void setZ(double z) {
        this.z = z;
    }

    /** @param m M */
    public void setM(double m) {
        this.m = m;
    }

    @Override
    public String toString() {
        return "Point(" + x + "," + y + "," + z + "," + m + ")";
    }
}
