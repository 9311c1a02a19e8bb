package com.torvibex.plugin.wmts.model;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * WMTS resource URL: a URL template for the tiles (RESTful access).
 */
public class WMTSResourceURL {

    /**
     * ResourceURL element
     */
    private Element element;

    /**
     * WMTS version
     */
    private WSCVersion version;

    /**
     * Initialize a new WMTS resource URL
     *
     * @param element ResourceURL element
     * @param version WMTS version
     */
    public WMTSResourceURL(Element element, WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the template, such as 'https://host/wmts/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png'
     */
    public String getTemplate() {
        return XMLUtil.getAttribute(this.element, "template", null);
    }
}
