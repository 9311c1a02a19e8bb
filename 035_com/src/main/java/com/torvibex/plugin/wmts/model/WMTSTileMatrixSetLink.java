package com.torvibex.plugin.wmts.model;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * Link of a WMTS layer to a tile matrix set, with the tiles the layer has in each matrix.
 */
public class WMTSTileMatrixSetLink {

    /**
     * TileMatrixSetLink element
     */
    private Element element;

    /**
     * WMTS version
     */
    private WSCVersion version;

    /**
     * Initialize a new WMTS tile matrix set link
     *
     * @param element TileMatrixSetLink element
     * @param version WMTS version
     */
    public WMTSTileMatrixSetLink(Element element, WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the identifier of the linked tile matrix set
     */
    public String getTileMatrixSetIdentifier() {
        return XMLUtil.getChildValue(this.element, "TileMatrixSet");
    }

    /**
     * Finds the tile limits of the layer in a tile matrix
     *
     * @param tileMatrixIdentifier Tile matrix identifier
     * @return The limits, or null if the link gives none for that matrix
     */
    public WMTSTileMatrixLimits findTileMatrixLimits(String tileMatrixIdentifier) {
        Element setLimits = XMLUtil.getChild(this.element, "TileMatrixSetLimits");
        if (setLimits == null) {
            return null;
        }
        for (Element limits : XMLUtil.getChildren(setLimits, "TileMatrixLimits")) {
            if (tileMatrixIdentifier.equals(XMLUtil.getChildValue(limits, "TileMatrix"))) {
                return new WMTSTileMatrixLimits(limits, version);
            }
        }
        return null;
    }
}
