/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geodatabase;

/**
 * The fields of a feature class.
 */
public interface IFields {

    /** @return the number of fields */
    int getFieldCount();

    /**
     * Returns a new reference to a field.
     *
     * @param index the index
     * @return the field
     */
    IField getField(int index);
}
