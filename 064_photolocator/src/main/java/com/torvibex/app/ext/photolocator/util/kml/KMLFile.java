package com.torvibex.app.ext.photolocator.util.kml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The root of a KML file: the kml element in the KML 2.2 namespace, holding one feature.
 */
public class KMLFile extends KMLObject {

    private Feature feature;

    /**
     * @param feature The feature of the file (usually a document).
     * @return This file.
     */
    public KMLFile feature(Feature feature) {
        this.feature = feature;
        return this;
    }

    /**
     * @return The feature of the file, or null.
     */
    public Feature getFeature() {
        return this.feature;
    }

    @Override
    public Element addToNode(Node parent) {
        Element element = append(parent, "kml", null);
        if (this.feature != null) {
            this.feature.addToNode(element);
        }
        return element;
    }
}
