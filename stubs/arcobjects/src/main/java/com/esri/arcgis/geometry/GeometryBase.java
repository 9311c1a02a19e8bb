/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geometry;

/**
 * Holds the spatial reference that every geometry carries.
 */
abstract class GeometryBase implements IGeometry {
    private ISpatialReference spatialReference;

    @Override
    public void setSpatialReferenceByRef(ISpatialReference spatialReference) {
        this.spatialReference = spatialReference;
    }

    /**
     * Returns the spatial reference.
     *
     * @return the spatial reference, or null when none was set
     */
    public ISpatialReference getSpatialReference() {
        return spatialReference;
    }
}
