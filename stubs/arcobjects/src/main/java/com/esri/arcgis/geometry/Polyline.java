/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geometry;

/**
 * A line geometry made of paths.
 */
public class Polyline extends Multipart<Path> {

    /**
     * Creates an empty polyline.
     */
    public Polyline() {
        super(Path.class, false);
    }
}
