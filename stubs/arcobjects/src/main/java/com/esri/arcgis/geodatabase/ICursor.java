/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geodatabase;

/**
 * An insert cursor of a feature class.
 */
public interface ICursor {

    /**
     * Inserts a row with the values that a buffer holds now.
     *
     * @param buffer a buffer of the same feature class
     */
    void insertRow(IFeatureBuffer buffer);

    /**
     * Writes the rows that the cursor still holds back.
     */
    void flush();
}
