/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geometry;

/**
 * One closed part of a polygon; a ring whose last point differs from its first is closed by one more segment.
 */
public class Ring extends PointSequence {

    /**
     * Creates an empty geometry.
     */
    public Ring() {
    }
}
