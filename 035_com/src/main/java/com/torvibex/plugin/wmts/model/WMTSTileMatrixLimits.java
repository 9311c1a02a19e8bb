package com.torvibex.plugin.wmts.model;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * Tiles of a WMTS layer in one tile matrix: an inclusive range of rows and columns.
 */
public class WMTSTileMatrixLimits {

    /**
     * TileMatrixLimits element
     */
    private Element element;

    /**
     * WMTS version
     */
    private WSCVersion version;

    /**
     * Initialize new WMTS tile matrix limits
     *
     * @param element TileMatrixLimits element
     * @param version WMTS version
     */
    public WMTSTileMatrixLimits(Element element, WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the first row
     */
    public int getMinTileRow() {
        return Integer.parseInt(XMLUtil.getChildValue(this.element, "MinTileRow"));
    }

    /**
     * Gets the last row
     */
    public int getMaxTileRow() {
        return Integer.parseInt(XMLUtil.getChildValue(this.element, "MaxTileRow"));
    }

    /**
     * Gets the first column
     */
    public int getMinTileCol() {
        return Integer.parseInt(XMLUtil.getChildValue(this.element, "MinTileCol"));
    }

    /**
     * Gets the last column
     */
    public int getMaxTileCol() {
        return Integer.parseInt(XMLUtil.getChildValue(this.element, "MaxTileCol"));
    }
}
