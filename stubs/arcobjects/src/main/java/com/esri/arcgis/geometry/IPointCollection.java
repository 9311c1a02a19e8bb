/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geometry;

/**
 * A geometry made of a sequence of points.
 */
public interface IPointCollection {

    /**
     * Returns the number of points.
     *
     * @return the count
     */
    int getPointCount();

    /**
     * Adds a copy of a point.
     *
     * @param point the point
     * @param before index (an Integer) to insert before, or null
     * @param after index (an Integer) to insert after, or null; both null appends
     */
    void addPoint(IPoint point, Object before, Object after);
}
