/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geodatabase;

import com.esri.arcgis.geometry.IGeometry;

/**
 * The values of one row to insert, reused from row to row.
 */
public interface IFeatureBuffer {

    /** @return a new reference to the fields */
    IFields getFields();

    /**
     * Sets the shape, sharing the geometry.
     *
     * @param shape the shape
     */
    void setShapeByRef(IGeometry shape);

    /**
     * Sets a field value.
     *
     * @param index the field index
     * @param value the value
     * @throws IllegalArgumentException when the field cannot hold the value
     * @throws IllegalStateException when the field is not editable
     */
    void setValue(int index, Object value);
}
