package com.torvibex.plugin.wmts.model;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * WMTS contents: the layers and the tile matrix sets they use.
 */
public class WMTSContents {

    /**
     * Contents element, or null
     */
    private Element element;

    /**
     * WMTS version
     */
    private WSCVersion version;

    /**
     * Initialize new WMTS contents
     *
     * @param element Contents element, or null for none
     * @param version WMTS version
     */
    public WMTSContents(Element element, WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the layers, in document order
     */
    public WMTSLayer[] getLayers() {
        Element[] elements = (element != null) ? XMLUtil.getChildren(element, "Layer") : new Element[0];
        WMTSLayer[] layers = new WMTSLayer[elements.length];
        for (int i = 0; i < elements.length; i++) {
            layers[i] = new WMTSLayer(elements[i], version);
        }
        return layers;
    }

    /**
     * Gets the tile matrix sets, in document order
     */
    public WMTSTileMatrixSet[] getTileMatrixSets() {
        Element[] elements = (element != null) ? XMLUtil.getChildren(element, "TileMatrixSet") : new Element[0];
        WMTSTileMatrixSet[] sets = new WMTSTileMatrixSet[elements.length];
        for (int i = 0; i < elements.length; i++) {
            sets[i] = new WMTSTileMatrixSet(elements[i], version);
        }
        return sets;
    }
}
