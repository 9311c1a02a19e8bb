/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geometry;

/**
 * One connected part of a polyline.
 */
public class Path extends PointSequence {

    /**
     * Creates an empty geometry.
     */
    public Path() {
    }
}
