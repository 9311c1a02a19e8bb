package com.torvibex.plugin.wmts.model;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.plugin.wsc.model.WSCBoundingBox;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.model.WSCWGS84BoundingBox;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * WMTS layer.
 */
public class WMTSLayer {

    /**
     * Layer element
     */
    private Element element;

    /**
     * WMTS version
     */
    private WSCVersion version;

    /**
     * Initialize a new WMTS layer
     *
     * @param element Layer element
     * @param version WMTS version
     */
    public WMTSLayer(Element element, WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the layer identifier
     */
    public String getIdentifier() {
        return XMLUtil.getChildValue(this.element, "Identifier");
    }

    /**
     * Gets the layer title
     */
    public String getTitle() {
        return XMLUtil.getChildValue(this.element, "Title");
    }

    /**
     * Gets the MIME types of the tiles, in document order
     */
    public String[] getFormats() {
        return XMLUtil.getChildValues(this.element, "Format");
    }

    /**
     * Gets the style marked as default
     *
     * @return The default style, or null if no style is marked so
     */
    public WMTSStyle getDefaultStyle() {
        for (Element style : XMLUtil.getChildren(this.element, "Style")) {
            if (XMLUtil.getBooleanAttribute(style, "isDefault", false)) {
                return new WMTSStyle(style, version);
            }
        }
        return null;
    }

    /**
     * Gets the resource URL templates, in document order
     */
    public ArrayList<WMTSResourceURL> getResourceURLs() {
        ArrayList<WMTSResourceURL> urls = new ArrayList<>();
        for (Element url : XMLUtil.getChildren(this.element, "ResourceURL")) {
            urls.add(new WMTSResourceURL(url, version));
        }
        return urls;
    }

    /**
     * Gets the links to the tile matrix sets, in document order
     */
    public WMTSTileMatrixSetLink[] getTileMatrixSetLinks() {
        Element[] elements = XMLUtil.getChildren(this.element, "TileMatrixSetLink");
        WMTSTileMatrixSetLink[] links = new WMTSTileMatrixSetLink[elements.length];
        for (int i = 0; i < elements.length; i++) {
            links[i] = new WMTSTileMatrixSetLink(elements[i], version);
        }
        return links;
    }

    /**
     * Gets the WGS84 bounding box (longitude, latitude)
     *
     * @return The box, or null if the layer has none
     */
    public WSCWGS84BoundingBox getWGS84BoundingBox() {
        Element box = XMLUtil.getChild(this.element, "WGS84BoundingBox");
        return (box != null) ? new WSCWGS84BoundingBox(box, version) : null;
    }

    /**
     * Gets the bounds of the layer in a CRS, from the first bounding box in that CRS, with x
     * first (the corners are swapped when the CRS is defined with its axes reversed).
     *
     * @param crs Orbit CRS code, such as "3857"
     * @return The bounds, or null if the layer has no box in that CRS
     */
    public SpatialBounds getBoundingBoxOrbit(String crs) {
        for (Element box : XMLUtil.getChildren(this.element, "BoundingBox")) {
            WSCBoundingBox boundingBox = new WSCBoundingBox(box, version);
            String boxCRS = CRSUtil.parseOrbitCRS(boundingBox.getCRS());
            if ((boxCRS == null) || !boxCRS.equals(crs)) {
                continue;
            }
            SpatialBounds bounds = boundingBox.toSpatialBounds();
            if (bounds.isValid() && CRSUtil.isAxisOrderReversed(null, null, crs, null)) {
                SpatialBounds swapped = new SpatialBounds();
                swapped.addXY(bounds.getMinY(), bounds.getMinX());
                swapped.addXY(bounds.getMaxY(), bounds.getMaxX());
                bounds = swapped;
            }
            return bounds;
        }
        return null;
    }
}
