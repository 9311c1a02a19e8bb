package com.torvibex.app.ext.photolocator.util.kml.style;

import com.torvibex.app.ext.photolocator.util.kml.KMLObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * How the icon of a point is drawn.
 */
public class IconStyle extends KMLObject {

    private Icon icon;
    private Double scale;

    /**
     * @param icon The icon drawn.
     * @return This style.
     */
    public IconStyle icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    /**
     * @param scale The size of the icon (1 for its own size).
     * @return This style.
     */
    public IconStyle scale(double scale) {
        this.scale = Double.valueOf(scale);
        return this;
    }

    @Override
    public Element addToNode(Node parent) {
        Element element = append(parent, "IconStyle", null);
        if (this.scale != null) {
            append(element, "scale", number(this.scale.doubleValue()));
        }
        if (this.icon != null) {
            this.icon.addToNode(element);
        }
        return element;
    }
}
