/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geometry;

/**
 * A geometry: a point, a multipoint, a polyline, a polygon, a multipatch or one of their parts.
 */
public interface IGeometry {

    /**
     * Places the geometry in a spatial reference, sharing that reference.
     *
     * @param spatialReference the spatial reference
     */
    void setSpatialReferenceByRef(ISpatialReference spatialReference);
}
