package com.torvibex.plugin.wmts.model;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * WMTS layer style.
 */
public class WMTSStyle {

    /**
     * Style element
     */
    private Element element;

    /**
     * WMTS version
     */
    private WSCVersion version;

    /**
     * Initialize a new WMTS style
     *
     * @param element Style element
     * @param version WMTS version
     */
    public WMTSStyle(Element element, WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the style identifier, the value of the STYLE request parameter
     */
    public String getIdentifier() {
        return XMLUtil.getChildValue(this.element, "Identifier");
    }
}
