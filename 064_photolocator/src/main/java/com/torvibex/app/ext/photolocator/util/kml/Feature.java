package com.torvibex.app.ext.photolocator.util.kml;

import com.torvibex.app.ext.photolocator.util.kml.style.Style;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A KML feature: what is listed in the places of a viewer (a placemark, a folder, a document). Its
 * common children are written in the order KML 2.2 asks for.
 */
public abstract class Feature extends KMLObject {

    private String name;
    private Boolean visibility;
    private String snippet;
    private String description;
    private LookAt lookAt;
    private Style style;

    /**
     * @param name The name shown for the feature.
     * @return This feature.
     */
    public Feature name(String name) {
        this.name = name;
        return this;
    }

    /**
     * @param visibility Whether the feature is drawn when the file is opened.
     * @return This feature.
     */
    public Feature visibility(boolean visibility) {
        this.visibility = Boolean.valueOf(visibility);
        return this;
    }

    /**
     * @param snippet The short text shown under the name (an empty text shows none).
     * @return This feature.
     */
    public Feature snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /**
     * @param description The (HTML) text of the balloon of the feature.
     * @return This feature.
     */
    public Feature description(String description) {
        this.description = description;
        return this;
    }

    /**
     * @param lookAt The view a viewer flies to for the feature.
     * @return This feature.
     */
    public Feature lookAt(LookAt lookAt) {
        this.lookAt = lookAt;
        return this;
    }

    /**
     * @param style The style of the feature.
     * @return This feature.
     */
    public Feature style(Style style) {
        this.style = style;
        return this;
    }

    /**
     * @return The name, or null.
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return The element name of the feature ("Placemark", "Folder"...).
     */
    protected abstract String getElementName();

    /**
     * Adds the children that follow the common ones (geometry, sub-features).
     *
     * @param element The element of this feature.
     */
    protected abstract void addContent(Element element);

    @Override
    public Element addToNode(Node parent) {
        Element element = append(parent, getElementName(), null);
        if (this.name != null) {
            append(element, "name", this.name);
        }
        if (this.visibility != null) {
            append(element, "visibility", this.visibility.booleanValue() ? "1" : "0");
        }
        if (this.snippet != null) {
            append(element, "Snippet", this.snippet).setAttribute("maxLines", this.snippet.length() == 0 ? "0" : "2");
        }
        if (this.description != null) {
            append(element, "description", this.description);
        }
        if (this.lookAt != null) {
            this.lookAt.addToNode(element);
        }
        if (this.style != null) {
            this.style.addToNode(element);
        }
        addContent(element);
        return element;
    }
}
