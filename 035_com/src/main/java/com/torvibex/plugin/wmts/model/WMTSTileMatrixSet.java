package com.torvibex.plugin.wmts.model;

import com.torvibex.plugin.wsc.model.WSCBoundingBox;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * WMTS tile matrix set: the tile matrices of one CRS, one a zoom level.
 */
public class WMTSTileMatrixSet {

    /**
     * TileMatrixSet element
     */
    private Element element;

    /**
     * WMTS version
     */
    private WSCVersion version;

    /**
     * Initialize a new WMTS tile matrix set
     *
     * @param element TileMatrixSet element
     * @param version WMTS version
     */
    public WMTSTileMatrixSet(Element element, WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the set identifier
     */
    public String getIdentifier() {
        return XMLUtil.getChildValue(this.element, "Identifier");
    }

    /**
     * Gets the CRS of the set, such as 'urn:ogc:def:crs:EPSG::3857'
     */
    public String getSupportedCRS() {
        return XMLUtil.getChildValue(this.element, "SupportedCRS");
    }

    /**
     * Gets the bounding box of the set
     *
     * @return The box, or null if the set has none
     */
    public WSCBoundingBox getBoundingBox() {
        Element box = XMLUtil.getChild(this.element, "BoundingBox");
        return (box != null) ? new WSCBoundingBox(box, version) : null;
    }

    /**
     * Gets the tile matrices, in document order
     */
    public WMTSTileMatrix[] getMatrixes() {
        Element[] elements = XMLUtil.getChildren(this.element, "TileMatrix");
        WMTSTileMatrix[] matrices = new WMTSTileMatrix[elements.length];
        for (int i = 0; i < elements.length; i++) {
            matrices[i] = new WMTSTileMatrix(elements[i], version);
        }
        return matrices;
    }
}
