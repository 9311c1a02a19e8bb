/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geodatabase;

/**
 * The name of a dataset in a workspace.
 */
public interface IDatasetName {

    /** @return the dataset name */
    String getName();

    /** @return the category, e.g. "Shapefile Feature Class" */
    String getCategory();

    /** @return the dataset type; 5 for a feature class */
    int getType();
}
