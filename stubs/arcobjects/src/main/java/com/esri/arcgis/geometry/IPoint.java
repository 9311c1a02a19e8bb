/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geometry;

/**
 * A point with X, Y, Z and M; Z and M are NaN until set.
 */
public interface IPoint extends IGeometry {

    /** @return X */
    double getX();

    /** @return Y */
    double getY();

    /** @return Z, NaN when unset */
    double getZ();

    /** @return M, NaN when unset */
    double getM();
}
