/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geometry;

/**
 * A straight segment between two points.
 */
public interface ISegment {

    /** @return the start point */
    IPoint getFromPoint();

    /** @return the end point */
    IPoint getToPoint();
}
