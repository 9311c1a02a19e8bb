package com.torvibex.app.ext.photolocator.util.kml.style;

import com.torvibex.app.ext.photolocator.util.kml.KMLObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A KML style written inside a feature.
 */
public class Style extends KMLObject {

    private IconStyle iconStyle;

    /**
     * @param iconStyle How the icon of the feature is drawn.
     * @return This style.
     */
    public Style iconStyle(IconStyle iconStyle) {
        this.iconStyle = iconStyle;
        return this;
    }

    @Override
    public Element addToNode(Node parent) {
        Element element = append(parent, "Style", null);
        if (this.iconStyle != null) {
            this.iconStyle.addToNode(element);
        }
        return element;
    }
}
