package com.torvibex.plugin.wmts.model;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;

import java.awt.geom.Point2D;

import org.w3c.dom.Element;

/**
 * WMTS tile matrix.
 */
public class WMTSTileMatrix {

    /**
     * Element used by the tile matrix
     */
    private Element element;

    /**
     * WMTS version of this tile matrix
     */
    private WSCVersion version;

    /**
     * Initialize a new WMTS tile matrix
     *
     * @param element WMTS element
     * @param version WMTS version
     */
    public WMTSTileMatrix(Element element, WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the element used by the tile matrix
     *
     * @return Element
     */
    public Element getElement() {
        return element;
    }

    /**
     * Gets the version of this tile matrix
     *
     * @return WMTS version
     */
    public WSCVersion getVersion() {
        return version;
    }

    /**
     * Gets the matrix identifier
     */
    public String getIdentifier() {
        return XMLUtil.getChildValue(this.element, "Identifier");
    }

    /**
     * Gets the matrix title
     */
    public String getTitle() {
        return XMLUtil.getChildValue(this.element, "Title");
    }

    /**
     * Gets the matrix abstract
     */
    public String getAbstract() {
        return XMLUtil.getChildValue(this.element, "Abstract");
    }

    /**
     * Gets the matrix keywords
     */
    public String getKeywords() {
        return XMLUtil.getChildValue(this.element, "Keywords");
    }

    /**
     * Gets the matrix scale
     */
    public double getScaleDenominator() {
        // A missing or unparsable scale gives 0.0 instead of an exception.
        return Numbers.getDouble(XMLUtil.getChildValue(this.element, "ScaleDenominator"), 0.0);
    }

    /**
     * Gets the matrix top-left corner
     *
     * @param crs  Reference system name
     * @param orientationMode Axis order preference
     * @return Top-left corner point
     */
    public Point2D.Double getTopLeftCorner(String crs, CRSPreferences orientationMode) {

        String s = XMLUtil.getChildValue(this.element, "TopLeftCorner");
        // Tokens are split on spaces and tabs. Tokens beyond the first two are ignored.
        String[] coords = Strings.split(s, " \t");
        // Fewer than two coordinates give null, so callers must handle a missing corner.
        if (coords.length < 2)
            return null;

        // swap if needed
        if (crs != null && CRSUtil.isAxisOrderReversed(null, null, crs, orientationMode)) {
            String coord = coords[0];
            coords[0] = coords[1];
            coords[1] = coord;
        }

        // After the optional swap, the first token becomes x and the second y. A non-numeric token
        // becomes 0.0.
        return new Point2D.Double(Numbers.getDouble(coords[0], 0.0), Numbers.getDouble(coords[1], 0.0));
    }

    /**
     * Gets the matrix tile width
     */
    public int getTileWidth() {
        // Unlike the scale, a non-integer value here throws NumberFormatException instead of
        // defaulting. The same holds for the other size getters.
        return Integer.parseInt(XMLUtil.getChildValue(this.element, "TileWidth"));
    }

    /**
     * Gets the matrix tile height
     */
    public int getTileHeight() {
        return Integer.parseInt(XMLUtil.getChildValue(this.element, "TileHeight"));
    }

    /**
     * Gets the matrix width in tiles
     */
    public int getMatrixWidth() {
        return Integer.parseInt(XMLUtil.getChildValue(this.element, "MatrixWidth"));
    }

    /**
     * Gets the matrix height in tiles
     */
    public int getMatrixHeight() {
        return Integer.parseInt(XMLUtil.getChildValue(this.element, "MatrixHeight"));
    }
}
