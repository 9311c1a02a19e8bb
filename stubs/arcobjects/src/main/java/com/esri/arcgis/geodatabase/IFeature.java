/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.geometry.IGeometry;

/**
 * A row of a feature class as a cursor gives it.
 */
public interface IFeature {

    /** @return the object id */
    int getOID();

    /** @return the shape, null when the row has none */
    IGeometry getShape();

    /**
     * Returns a field value.
     *
     * @param index the field index
     * @return the value
     */
    Object getValue(int index);
}
