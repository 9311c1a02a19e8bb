/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geometry;

/**
 * An area geometry made of rings.
 */
public class Polygon extends Multipart<Ring> {

    /**
     * Creates an empty polygon.
     */
    public Polygon() {
        super(Ring.class, true);
    }
}
