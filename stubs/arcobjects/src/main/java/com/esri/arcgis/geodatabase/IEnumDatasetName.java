/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geodatabase;

/**
 * Enumerates dataset names.
 */
public interface IEnumDatasetName {

    /** @return the next name, null once all were given */
    IDatasetName next();
}
