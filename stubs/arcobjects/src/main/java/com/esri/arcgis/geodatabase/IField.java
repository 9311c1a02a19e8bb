/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geodatabase;

/**
 * A field of a feature class.
 */
public interface IField {

    /** @return the name */
    String getName();

    /** @return the type code: 0 short, 1 int, 2 float, 3 double, 4 text, 5 date, 6 object id, 7 shape, 8 binary */
    int getType();

    /** @return the value a new row buffer takes */
    Object getDefaultValue();

    /** @return true when a row buffer may set the field */
    boolean isEditable();
}
