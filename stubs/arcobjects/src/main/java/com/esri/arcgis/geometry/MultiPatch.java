/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geometry;

/**
 * A surface given by its points in stored order.
 */
public class MultiPatch extends PointSequence {

    /**
     * Creates an empty geometry.
     */
    public MultiPatch() {
    }
}
