package com.torvibex.app.ext.photolocator.util.kml.style;

import com.torvibex.app.ext.photolocator.util.kml.KMLObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A KML icon: the image (a path inside the KMZ, or a URL) drawn for a place.
 */
public class Icon extends KMLObject {

    private final String href;

    /**
     * @param href The path or URL of the image.
     */
    public Icon(String href) {
        this.href = href;
    }

    /**
     * @return The path or URL of the image.
     */
    public String getHref() {
        return this.href;
    }

    @Override
    public Element addToNode(Node parent) {
        Element element = append(parent, "Icon", null);
        append(element, "href", this.href);
        return element;
    }
}
