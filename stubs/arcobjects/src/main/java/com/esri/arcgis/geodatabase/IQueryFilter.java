/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geodatabase;

/**
 * Selects rows of a feature class. The stand-in geodatabase knows no query language: its feature
 * classes take only null, which selects every row.
 */
public interface IQueryFilter {
}
