package com.torvibex.plugin.wms.model;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * Class for the "Style" element.
 */
public final class WMSStyle {
    /**
     * The version is stored but does not change which elements are read here.
     */
    private Element element;
    private WSCVersion version;

    /**
     * Instanciates the object.
     *
     * @param element The "Style" element.
     * @param version The WMS version.
     */
    public WMSStyle(Element element, WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the "Style" element.
     */
    public final Element getElement() {
        return element;
    }

    /**
     * Gets the value of the "Name" element.
     */
    public final String getName() {
        return XMLUtil.getChildValue(element, "Name");
    }

    /**
     * Gets the value of the "Title" element.
     */
    public final String getTitle() {
        return XMLUtil.getChildValue(element, "Title");
    }

    /**
     * Gets the value of the "Abstract" element.
     */
    public final String getAbstract() {
        return XMLUtil.getChildValue(element, "Abstract");
    }

    /**
     * Gets the list of "LegendURL" elements between both versions.
     */
    public final Element[] getLegendURL() {
        // The same element names are read for every version.
        return XMLUtil.getChildren(element, "LegendURL");
    }

    /**
     * Gets the "StyleSheetURL" element between both versions.
     */
    public final Element getStyleSheetURL() {
        return XMLUtil.getChild(element, "StyleSheetURL");
    }

    /**
     * Gets the "StyleURL" element between both versions.
     */
    public final Element getStyleURL() {
        return XMLUtil.getChild(element, "StyleURL");
    }
}
