package com.torvibex.app.ext.photolocator.util.kml.geometry;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A KML point at a longitude and latitude (WGS84 degrees), on the ground.
 */
public class Point extends Geometry {

    private final double lon;
    private final double lat;

    /**
     * @param lon The longitude.
     * @param lat The latitude.
     */
    public Point(double lon, double lat) {
        this.lon = lon;
        this.lat = lat;
    }

    /**
     * @return The longitude.
     */
    public double getLon() {
        return this.lon;
    }

    /**
     * @return The latitude.
     */
    public double getLat() {
        return this.lat;
    }

    @Override
    public Element addToNode(Node parent) {
        Element element = append(parent, "Point", null);
        /* KML writes longitude first. */
        append(element, "coordinates", number(this.lon) + "," + number(this.lat));
        return element;
    }
}
