package com.torvibex.app.ext.photolocator.util.kml;

import com.torvibex.app.ext.photolocator.util.kml.geometry.Geometry;

import org.w3c.dom.Element;

/**
 * A KML placemark: a feature with a geometry.
 */
public class Placemark extends Feature {

    private final Geometry geometry;

    /**
     * @param geometry The geometry of the place.
     */
    public Placemark(Geometry geometry) {
        this.geometry = geometry;
    }

    /**
     * @return The geometry of the place.
     */
    public Geometry getGeometry() {
        return this.geometry;
    }

    @Override
    protected String getElementName() {
        return "Placemark";
    }

    @Override
    protected void addContent(Element element) {
        if (this.geometry != null) {
            this.geometry.addToNode(element);
        }
    }
}
